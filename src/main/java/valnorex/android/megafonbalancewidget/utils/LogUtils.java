/*
 * Sends analytics events through the application's shared Tracker and reads the running app's
 * package details. Each event is tagged with the installed version code as its category. The
 * shorter logPage overloads pass null for the missing action and label, so every call ends in the
 * four-argument form.
 */
package valnorex.android.megafonbalancewidget.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import valnorex.android.megafonbalancewidget.MegafonBalanceWidgetApplication;

public class LogUtils {

    public static void logPage (Context context, Class pageClass) {
        logPage(context, pageClass, null);
    }

    public static void logPage (Context context, Class pageClass, String action) {
        logPage(context, pageClass, action, null);
    }

    public static void logPage (Context context, Class pageClass,
                                String action, String label) {

        Tracker t = MegafonBalanceWidgetApplication.getTracker();
        // The page name is the class's simple name, so a class named MainActivity gives
        // "MainActivity".
        t.setPage(pageClass.getSimpleName());

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        // The category is the version code as text. It becomes "0" when the package info lookup
        // fails.
        eventBuilder.setCategory(""+ getApplicationVersionCode(context));

        // A null action or label is left unset on the event rather than sent as empty.
        if (action != null) {
            eventBuilder.setAction(action);
        }

        if (label != null) {
            eventBuilder.setLabel(label);
        }

        t.send(eventBuilder.build());
    }

    public static String getApplicationVersion (Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = getApplicationPackageInfo(context);
        return pInfo.versionName;
    }

    public static int getApplicationVersionCode (Context context)  {
        // Stays 0 when the lookup throws NameNotFoundException, because the catch is empty.
        int result = 0;
        try {
            PackageInfo pInfo = getApplicationPackageInfo(context);
            result = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public static PackageInfo getApplicationPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

}// class
