/*
 * Abstract PreferenceActivity base that sets up a Google Analytics tracker, reads the widget id
 * from the launching intent and offers a cancelable progress dialog. SyncDownloadTask runs
 * BalanceHelper.downloadBalance off the UI thread for the widget in appWidgetId. Before and after
 * the download it sets running and calls the updateBalanceOnView hook. On failure it shows a toast
 * and sends an error event to the tracker.
 */
package valnorex.android.megafonbalancewidget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

import valnorex.android.megafonbalancewidget.exception.BaseException;

public abstract class BaseActivity extends PreferenceActivity {
	/**
	 * True from onPreExecute to onPostExecute of SyncDownloadTask, so updateBalanceOnView
	 * overrides can tell whether a download is underway.
	 */
	boolean running = false;

	public static final String GOOGLE_ANALYTICS = "UA-00000000-0";
	private Tracker mTracker = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTracker = getDefaultTracker(this);
	}

	/**
	 * Creates the tracker from R.string.tracking_id on first call only; synchronized so concurrent
	 * callers get the same instance.
	 */
	public synchronized Tracker getDefaultTracker(Context context)
	{
	    if(mTracker == null)
	    {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
	        mTracker = analytics.newTracker(R.string.tracking_id);
	   }
	   return mTracker;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	
	/**
	 * Widget whose preferences sync writes to; it must be set, e.g. from getWidgetId, before
	 * SyncDownloadTask runs, since it otherwise stays 0.
	 */
	protected int appWidgetId;
	
	/**
	 * Returns INVALID_APPWIDGET_ID when the intent carries no widget id.
	 */
	protected int getWidgetId()
	{
		int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		return mAppWidgetId;
	}
	
	protected static final int DIALOG_DELETE = 12;
	protected static final int DIALOG_PROGRESS = 11;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			dialog = ProgressDialog.show(BaseActivity.this, "",
					"Loading. Please wait...", true,
					true);
			break;
		default:
			// Ids other than DIALOG_PROGRESS, DIALOG_DELETE included, fall through to the
			// superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
	    return dialog;
	}

	/**
	 * Hook run on the UI thread before and after each download; subclasses override it to refresh
	 * their views.
	 */
	protected void updateBalanceOnView() {
		//empty		
	}
	
	/**
	 * providerId is not used; downloadBalance stores the result or error in preferences and
	 * rethrows failures.
	 */
	private void sync(int providerId, String phone, String password) throws BaseException, IOException {
		BalanceHelper bh = new BalanceHelper(this);
		bh.downloadBalance(appWidgetId, phone, password, this);
	}

	class SyncDownloadTask extends AsyncTask<Object, Void, Void>
	{
		
		/**
		 * Cleared in onPreExecute, set in doInBackground and read in onPostExecute.
		 */
		private String error = null;
		private String phone;

		@Override
		protected void onPreExecute() {
			running = true;
			updateBalanceOnView();
			error = null;
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			try {
				// Expected params: [0] provider id, [1] phone, [2] password.
				phone = (String) params[1];
				sync((Integer) params[0], (String) params[1], (String) params[2]);
			} catch (BaseException e) {
				// Same message format that BalanceHelper stores for BaseException.
				error = getResources().getString(e.getErrorMessage()) + e.getMessage();
			} catch (IOException e) {
				Log.e("megafonbalancewidget", "" + e);
				error = getResources().getString(R.string.IOException) + " " + e.getMessage();
				Log.e("megafonbalancewidget", "" + error);
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			running = false;
			updateBalanceOnView();
			if(error != null)
			{
				Toast.makeText(BaseActivity.this, "error: " + error, Toast.LENGTH_LONG).show();
				// The event uses category "error", the message as action and the phone as label.
				mTracker.send(new HitBuilders.EventBuilder().setCategory("error").setAction(error).setLabel(phone).build());
			}
		}
	}

};
