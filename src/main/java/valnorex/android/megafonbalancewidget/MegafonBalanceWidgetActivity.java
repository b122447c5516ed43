/*
 * Shows the stored details of one balance widget as a list of preference rows and lets the user
 * refresh, edit or delete it. onCreate cancels the low-balance notification posted under the
 * widget id and starts a sync when the stored balance is more than 15 minutes old. onStart and
 * onActivityResult redraw the list from BalanceHelper. sync sets balanceChanged, and a later back
 * press then pushes rebuilt views to the home screen and sets RESULT_OK. Confirming the delete
 * dialog releases the widget id through an AppWidgetHost and closes the screen.
 */
package valnorex.android.megafonbalancewidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RemoteViews;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Date;

import valnorex.android.megafonbalancewidget.utils.LogUtils;

public class MegafonBalanceWidgetActivity extends BaseActivity {

	/**
	 * Log tag that the other classes of the app also use.
	 */
	public static final String tag = "megafonbalancewidget";

	AdView adView = null;

	/**
	 * Set by every sync request. Only then does onBackPressed rebuild the widget views.
	 */
	private boolean balanceChanged = false;
	
	private SyncDownloadTask syncDownloadTask = null;
    
      
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_view);
		addPreferencesFromResource(R.xml.balance_view);
		
		LogUtils.logPage(this, this.getClass());
		
		// Find the widget id from the intent.
		appWidgetId = getWidgetId();
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// NotificationService posts the low-balance notice with the widget id as its notification
		// id, so this call removes the notice for this widget.
		nm.cancel(appWidgetId);		
		
		BalanceHelper balanceHelper = new BalanceHelper(this);

		Long oldDate = balanceHelper.getDate(appWidgetId);

		// Refresh when the stored balance is older than 15 minutes
		Long time = oldDate + 15 * 60 * 1000;
		Date now = new Date();
		
		// Example: a balance stored at 10:00 gives a limit of 10:15. Opening the screen at 10:20
		// starts a sync, while opening it at 10:10 does not.
		if (time < now.getTime()) {
			sync();
		}
		
		adView();
	}
	
	
    /**
     * Requests a banner for the ad view in the layout. Loading runs in the background and does not
     * hold up onCreate.
     */
    public void adView() {
        // Create an ad.
        AdView mAdView = (AdView) findViewById(R.id.ad);
 
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
 
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws on every return to the foreground, so values saved while the screen was hidden
		// appear.
		updateBalanceOnView();
	}
	
	@Override
	protected void updateBalanceOnView() {
		super.updateBalanceOnView();
		
		BalanceHelper balanceHelper = new BalanceHelper(this);

		// The list is rebuilt from scratch on each call, so rows never accumulate.
		PreferenceScreen preferenceScreen = ((PreferenceScreen) this.findPreference("screen"));
		preferenceScreen.removeAll();
		// While a sync task is running, a loading row goes first and the stored values still
		// follow below it.
		if(running){
			Preference loadingPref = new Preference(this);
			loadingPref.setTitle("Loading. Please wait...");
			preferenceScreen.addPreference(loadingPref);
		}
		
		
		Preference preference = new Preference(this);
		preference.setTitle(balanceHelper.getName(appWidgetId));
		preference.setSummary(balanceHelper.getPhone(appWidgetId));
		preferenceScreen.addPreference(preference);
		
		
		// The balance row always shows, followed by the currency word. The optional rows below are
		// added only when their text is non-empty, or for credit, when it is non-zero.
		addPreference(preferenceScreen, balanceHelper.getBalance(appWidgetId) + " " + getResources().getString(R.string.rub)
				, R.string.balance);

		Float credit = balanceHelper.getCredit(appWidgetId);

		// Unboxes the stored credit; a value of exactly 0 hides the row.
		if (credit != 0)
			this.addPreference(preferenceScreen, " " + credit, R.string.credit);

		
		String bonus = balanceHelper.getBonus(appWidgetId);
		if (bonus.length() > 0)
			this.addPreference(preferenceScreen, " " + bonus, R.string.bonus);
		
		String tarif = balanceHelper.getTarif(appWidgetId);

		if (tarif.length() > 0)
			this.addPreference(preferenceScreen, " " + tarif, R.string.tarif);
		
		this.addPreference(preferenceScreen, " " + balanceHelper.dateFormat(new Date(balanceHelper.getDate(appWidgetId))),
				R.string.date);
		
		String errorTitle = balanceHelper.getError(appWidgetId);
		// The error row reverses the usual layout: the stored error text is the title and the time
		// of the error is the summary.
		if (errorTitle.length() > 0){
			this.addPreference(preferenceScreen, errorTitle, " " + balanceHelper.dateFormat(new Date(balanceHelper.getErrorDate(appWidgetId))));
		}
		
		String abonplata = balanceHelper.getAbonplata(appWidgetId);
		if (abonplata.length() > 0)
			this.addPreference(preferenceScreen, " " + abonplata, R.string.abonplata);
		
		String abonplataWithout = balanceHelper.getAbonplataWithout(appWidgetId);
		if (abonplataWithout.length() > 0)
			this.addPreference(preferenceScreen, " " + abonplataWithout, R.string.abonplata_without);

		String statistic = balanceHelper.getStatistica(appWidgetId);
		if (statistic.length() > 0)
			this.addPreference(preferenceScreen, " " + statistic, R.string.statistic);

	}
	
	private void setPreference(String name, String title,int summary){
		Preference preference = findPreference(name);
		if (preference != null) {
			preference.setTitle(title);
			preference.setSummary(summary);
		}
	}
	
	/**
	 * Here summary is a string resource id, shown as the label under the value title.
	 */
	private void addPreference(PreferenceScreen preferenceScreen, String title, int summary){
		Preference preference = new Preference(this);
		preference.setTitle(title);
		preference.setSummary(summary);
		preferenceScreen.addPreference(preference);
	}
	
	/**
	 * Overload taking literal summary text, used for the error row.
	 */
	private void addPreference(PreferenceScreen preferenceScreen, String title, String summary){
		Preference preference = new Preference(this);
		preference.setTitle(title);
		preference.setSummary(summary);
		preferenceScreen.addPreference(preference);
	}
	
	private void hidePreference(String name){
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.itemSync:
			sync();
			break;
		case R.id.itemEdit:
			// Request code 1. onActivityResult ignores both the request and result codes and
			// redraws on any return.
			Intent preferencesIntent = new Intent(this, Preferences.class); 
			preferencesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId()); 
			startActivityForResult(preferencesIntent, 1);
            break;
		case R.id.itemDelete:
			// Asks for confirmation first; deletion happens only in the dialog's positive button.
			showDialog(DIALOG_DELETE);
            break;
		case R.id.itemAbout:
			Intent i = new Intent(this, AboutView.class);
            startActivity(i);
            break;
		default:
            return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	private void sync() {
		// Set before the task starts, so a back press even during the sync refreshes the widget.
		balanceChanged = true;
		BalanceHelper balanceHelper = new BalanceHelper(this);
		syncDownloadTask = new SyncDownloadTask();
		// Uses the credentials already stored for this widget: provider id first, then phone and
		// password.
		syncDownloadTask.execute(new Integer(balanceHelper.getProviderId(appWidgetId)),balanceHelper.getPhone(appWidgetId), balanceHelper.getPassword(appWidgetId));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	   updateBalanceOnView();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The widget refresh happens only when a sync was requested during this visit.
		if(balanceChanged){
			Log.i(MegafonBalanceWidgetActivity.tag, "onBackPressed");
			returnConfigureWidget();
		}
	}
	
	private void deleteWidget() {
		// Releases this widget id through an AppWidgetHost created with host id 1.
		AppWidgetHost host = new AppWidgetHost(this, 1);
		host.deleteAppWidgetId(this.appWidgetId);
	}
	
	/**
	 * Builds the same views as the login screen does, with a null error and a click intent from
	 * BalanceHelper. Unlike the login screen, it neither finishes nor keeps a cancel flag.
	 */
	private void returnConfigureWidget() {
		// Build the widget update
		Context context = getBaseContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		BalanceHelper balanceHelper = new BalanceHelper(this);
		RemoteViews updateViews = balanceHelper.createRemoteViews(context.getPackageName(), appWidgetId,null);
		PendingIntent pendingIntent = balanceHelper.createPendingIntent(appWidgetId);

		updateViews.setOnClickPendingIntent(R.id.balancewidget, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Set the result
		setResult(RESULT_OK, resultValue);
	}
	
	/**
	 * Shares the value 12 with LoginActivity's password dialog id; dialog ids are scoped to each
	 * activity.
	 */
	protected static final int DIALOG_DELETE = 12;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DELETE:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.sure_to_delete)
	               .setCancelable(false)
	               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // Deletes the widget id and closes the screen. The dialog is not
	                	   // removed because the activity ends.
	                	   MegafonBalanceWidgetActivity.this.deleteWidget();
	      				   MegafonBalanceWidgetActivity.this.finish();
	                   }
	               })
	               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        // Removing the dialog drops the cached copy, so the next delete
	                        // request builds it again.
	                        removeDialog(DIALOG_DELETE);
	                   }
	               });
	        dialog =  builder.create();
	        break;

		default:
			// Other ids go to the superclass's dialogs.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

}
