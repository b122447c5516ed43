package valnorex.android.megafonbalancewidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import accountsite.AccountSite;

/**
 * What the device gives the app in the tests: the stand-in account site, the networks, widgets
 * bound by a host, and the runs of background tasks (each runs at once on execute; idle() then
 * delivers its result).
 */
final class Device {

	static final String SITE = "megafonbalancewidget.site";
	static final String PHONE = "9261234567", PASSWORD = "1234";
	static final String LOW_PHONE = "9167654321", LOW_PASSWORD = "4321";

	static Context start() throws IOException {
		// One site for the whole run, whichever sandbox asks first.
		if (System.getProperty(SITE + ".test") == null) {
			System.setProperty(SITE + ".test", new AccountSite(Paths.get("stubs/site/accounts.txt")).start(0));
		}
		System.setProperty(SITE, System.getProperty(SITE + ".test"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		networks(false, true);
		return RuntimeEnvironment.getApplication();
	}

	/** Points the app at a port of this machine where nothing listens. */
	static void closeSite() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(SITE, "http://127.0.0.1:" + socket.getLocalPort());
		}
	}

	/** The Wi-Fi and mobile networks, by the type names that a device gives them. */
	static void networks(boolean wifi, boolean mobile) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
	}

	private static NetworkInfo network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A widget that the home screen has bound to the provider. */
	static int widget(Class<? extends AppWidgetProvider> provider) {
		return shadowOf(manager()).createWidget(provider, R.layout.example_appwidget);
	}

	static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
	}

	static String text(int appWidgetId, int viewId) {
		return text(shadowOf(manager()).getViewFor(appWidgetId), viewId);
	}

	static String text(View root, int viewId) {
		return ((TextView) root.findViewById(viewId)).getText().toString();
	}

	/** Runs the service that the app started last, as Android would, and delivers its results. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static String runStartedService() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) == null) {
			throw new AssertionError("not in the manifest: " + intent);
		}
		Class service = Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(service, intent).create().startCommand(0, 1);
		idle();
		return service.getSimpleName();
	}

	/** The activity that Android would start for the intent, as the manifest registers it. */
	static String resolve(Intent intent) {
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	static Intent widgetIntent(int appWidgetId) {
		return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	}
}
