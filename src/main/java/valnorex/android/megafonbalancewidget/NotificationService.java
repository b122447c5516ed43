/*
 * Posts a low-balance notification for one widget and stops itself right after. UpdateService
 * starts it with the widget id as an extra. The notification shows the widget's name and stored
 * balance, and opening it starts the activity intent that BalanceHelper builds for that widget.
 * Using the widget id as the notification id means a newer notice replaces an older one for the
 * same widget.
 */
package valnorex.android.megafonbalancewidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class NotificationService extends Service {
	
	private Notification notice = null;
	private NotificationManager nm = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Falls back to -1 when the extra is missing.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		
		// show the low balance notification
		showNotification(appWidgetId);
		
		stopSelf();
			
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void showNotification(int appWidgetId) {
		BalanceHelper balanceHelper = new BalanceHelper(this);
		Intent intent = balanceHelper.createWidgetActivityIntent(appWidgetId);
        PendingIntent pendIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
		
			Notification notice = new NotificationCompat.Builder(this)
	        .setContentTitle(balanceHelper.getName(appWidgetId))
	        .setContentText(this.getResources().getString(R.string.balance) + " " + balanceHelper.getBalance(appWidgetId))
	        .setSmallIcon(R.drawable.star_logo)
	        .setContentIntent(pendIntent)
	        .setWhen(System.currentTimeMillis())
	        .build();
			
			// MegafonBalanceWidgetActivity cancels the notice by this same id when its screen
			// opens.
			nm.notify(appWidgetId, notice);
	}
}
