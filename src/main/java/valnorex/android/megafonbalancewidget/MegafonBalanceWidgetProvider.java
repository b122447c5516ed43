/*
 * Refreshes balance widgets when the system asks for an update. onUpdate passes the widget ids to
 * UpdateService, which starts one BalanceDownloader task per id and counts them in running. Each
 * task syncs only if the stored balance is older than the widget's update period less five
 * minutes, and it may start NotificationService for a low balance. It then pushes rebuilt views,
 * and the service stops itself once the count returns to zero.
 */
package valnorex.android.megafonbalancewidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Date;

import valnorex.android.megafonbalancewidget.exception.BaseException;
import valnorex.android.megafonbalancewidget.exception.NoInternetConnectionException;
import valnorex.android.megafonbalancewidget.utils.LogUtils;

public class MegafonBalanceWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent updateService = new Intent(context, UpdateService.class);
		updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// The work is handed to a service so that it can continue after onUpdate returns.
		context.startService(updateService);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	public static class UpdateService extends Service {
        private final String tag = MegafonBalanceWidgetActivity.tag;
		private BalanceDownloader balanceDownloader = null;
		// Download tasks not yet finished; the service stops itself when none is left.
		private int running = 0;
        
		@Override
		public void onStart(Intent intent, int startId) {

			// A null intent, or one without the ids array, starts no task.
			if(intent != null && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)){
				int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

				for (int i = 0; i < appWidgetIds.length; ++i) {
					int appWidgetId = appWidgetIds[i];
					// One task per widget id, each with its own error.
					balanceDownloader = new BalanceDownloader();
					running++;
					balanceDownloader.execute(new Integer(appWidgetId));
				}
			}
			// Stops at once only when no task is pending: for example, an empty ids array with no
			// earlier tasks still open.
			if (running == 0) {
				stopSelf();
			}
		}
        
        public RemoteViews buildUpdate(Context context, int appWidgetId, String error) {

                BalanceHelper balanceHelper = new BalanceHelper(this);
                RemoteViews updateViews = balanceHelper.createRemoteViews(context.getPackageName(), appWidgetId, error);
                
                PendingIntent pendingIntent = balanceHelper.createPendingIntent(appWidgetId);
                updateViews.setOnClickPendingIntent(R.id.balancewidget, pendingIntent);

                return updateViews;
        }
        
        private void sync(int appWidgetId) throws BaseException, IOException {

			BalanceHelper balanceHelper = new BalanceHelper(this);

			String phone = balanceHelper.getPhone(appWidgetId);

			// With an empty stored phone, nothing is downloaded and no exception is raised, so the
			// widget is redrawn from stored data.
			if (phone.length() > 0) {

				String password = balanceHelper.getPassword(appWidgetId);

				balanceHelper.downloadBalance(appWidgetId, phone, password, this);

			}
		}

		@Override
		public IBinder onBind(Intent intent) {
                return null;
		}
		
		public class BalanceDownloader extends AsyncTask<Integer, Void, Void> {

			private int appWidgetId;
			private boolean showNotify = false;
			private String error = null;
			
			@Override
			protected Void doInBackground(Integer... params) {
				BalanceHelper balanceHelper = new BalanceHelper(UpdateService.this);
				
				showNotify = false;

				appWidgetId = params[0];

				Long oldDate = balanceHelper.getDate(appWidgetId);
				
				// Update period is in hours; refresh up to 5 minutes early
				Long time = oldDate - 5 * 60 * 1000 + balanceHelper.getUpdatePeriod(appWidgetId) * 60 * 60 * 1000; 
				Date now = new Date();
					
				// Example: an update period of 3 hours and a last balance at 12:00 give a limit of
				// 14:55. A run at 15:00 syncs, while a run at 14:50 keeps the stored balance.
				if (time < now.getTime()) {
					try {
						sync(appWidgetId);
						LogUtils.logPage(UpdateService.this,this.getClass(), "sync");
						// A notification is requested only when a balance is stored, the warning
						// is enabled and the balance is strictly below the threshold.
						if(balanceHelper.existBalance(appWidgetId)
								&& balanceHelper.isWarningBalanceEnabled(appWidgetId)
								&& balanceHelper.getBalance(appWidgetId) < balanceHelper.getWarningBalance(appWidgetId)){
							showNotify = true;
						}
					} catch (NoInternetConnectionException t) {
						// A missing connection is only logged. error stays null, so the widget is
						// redrawn without an error text.
						LogUtils.logPage(UpdateService.this,this.getClass(), "NoInternetConnectionException");
					} catch (Exception t) {
						// Any other failure sets error to the text that downloadBalance stored, which
						// buildUpdate passes to the widget views.
						error = balanceHelper.getError(appWidgetId);
						LogUtils.logPage(UpdateService.this,this.getClass(), error);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				// onPostExecute runs on the main thread, as onStart does, so running is never
				// changed by two threads at once.
				if(showNotify){
					Intent updateService = new Intent(UpdateService.this, NotificationService.class);
					updateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					UpdateService.this.startService(updateService);
				}
				
                // Views are pushed whether or not a sync ran, using only the error of this task.
                RemoteViews updateViews = UpdateService.this.buildUpdate(UpdateService.this, appWidgetId, error);

                // Push update for this widget to the home screen
                AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
                manager.updateAppWidget(appWidgetId, updateViews);
				if (--running == 0) {
					stopSelf();
				}
			}
		}
	}
}
