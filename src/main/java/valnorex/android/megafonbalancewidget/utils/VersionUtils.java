/*
 * Reads the running application's installed version name from the package manager. It returns an
 * empty string instead of throwing when the package lookup fails.
 */
package valnorex.android.megafonbalancewidget.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionUtils {

    public static String getApplicationVersion (Context context) {
        String result = "";
        try {
            PackageInfo pInfo = getApplicationPackageInfo(context);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    public static PackageInfo getApplicationPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

}// class
