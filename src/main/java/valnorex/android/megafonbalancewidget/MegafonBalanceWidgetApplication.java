package valnorex.android.megafonbalancewidget;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics tracker that LogUtils sends every page and event through.
 */
public class MegafonBalanceWidgetApplication extends Application {

	private static MegafonBalanceWidgetApplication instance = null;
	private static Tracker mTracker = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Created on first use, the same way as BaseActivity.getDefaultTracker.
	 */
	public static synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(instance);
			mTracker = analytics.newTracker(R.string.tracking_id);
		}
		return mTracker;
	}
}
