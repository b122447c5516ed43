/*
 * Lets the user enter a name, phone, password and provider for one home-screen widget, then checks
 * them by downloading the balance on a background task. onCreate prefills the fields from
 * BalanceHelper, and the login button starts SyncDownloadTask. The task shows a progress dialog
 * and stores the entered values whatever the outcome. On success it pushes fresh widget views and
 * finishes with RESULT_OK. On failure it shows the error dialog and leaves the screen open. A back
 * press, or destruction without a successful login, reports RESULT_CANCELED with the same widget
 * id.
 */
package valnorex.android.megafonbalancewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;

import valnorex.android.megafonbalancewidget.exception.AuthException;
import valnorex.android.megafonbalancewidget.exception.BalanceNotParsedException;
import valnorex.android.megafonbalancewidget.exception.BaseException;
import valnorex.android.megafonbalancewidget.utils.LogUtils;

public class LoginActivity  extends Activity {
	/**
	 * Widget being configured, taken from the launching intent. It is INVALID_APPWIDGET_ID when
	 * the intent carries none.
	 */
	private int appWidgetId ;
	private EditText etNameWidget;
	private EditText etPhoneWidget;
	private EditText etPasswordWidget;
	private SyncDownloadTask syncDownloadTask = null;
	private Spinner spinnerProviderId = null;
	/**
	 * Message of the last failed sync; null means success. It is cleared in onPreExecute, set in
	 * doInBackground, and read by onPostExecute and the DIALOG_ERROR builder.
	 */
	private String error = null;
	/**
	 * Stays true until returnConfigureWidget runs, so onDestroy reports cancellation for any exit
	 * that did not complete a login.
	 */
	private boolean needToCancel = true;

	// Called when the activity is first created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Find the widget id from the intent.
		appWidgetId = getWidgetId();
		
		LogUtils.logPage(this, this.getClass());
		
		TextView getPasswordView = (TextView) this
				.findViewById(R.id.textViewGetPassword);
		SpannableString content = new SpannableString(
				getText(R.string.login_get_password));
		// Underlines the whole text, from index 0 to its length, so the password hint reads as a
		// link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		getPasswordView.setText(content);

		etNameWidget = (EditText) findViewById(R.id.etNameWidget);
		etPhoneWidget = (EditText) findViewById(R.id.etPhoneWidget);
		etPasswordWidget = (EditText) findViewById(R.id.etPasswordWidget);
		spinnerProviderId = (Spinner) findViewById(R.id.spinnerProviderId);

		Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				syncDownloadTask = new SyncDownloadTask();
				// Arguments are, in order, the spinner position, the phone and the password.
				// doInBackground reads only positions 1 and 2.
				syncDownloadTask.execute(spinnerProviderId.getSelectedItemPosition(), etPhoneWidget
						.getText().toString(), etPasswordWidget.getText()
						.toString());
			}
		});

		
		// Prefills the form with whatever is already stored for this widget id.
		BalanceHelper balanceHelper = new BalanceHelper(this);
		etNameWidget.setText(balanceHelper.getName(appWidgetId));
		etPhoneWidget.setText(balanceHelper.getPhone(appWidgetId));
		etPasswordWidget.setText(balanceHelper.getPassword(appWidgetId));
		spinnerProviderId.setSelection(balanceHelper.getProviderId(appWidgetId));
	}

	@Override
	public void onBackPressed() {
		// Sets RESULT_CANCELED with the widget id before finishing.
		this.configCancelOnClick();

		finish();
	}

	/**
	 * Success path of the login task: pushes the new views and finishes.
	 */
	protected void updateBalanceOnView() {
		returnConfigureWidget();
	}

	private void returnConfigureWidget() {
		Log.i(MegafonBalanceWidgetActivity.tag, "returnConfigureWidget");
		
		// Build the widget update
		Context context = getBaseContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		BalanceHelper balanceHelper = new BalanceHelper(this);
		// Passes null as the error argument, unlike UpdateService, which passes the stored failure
		// text.
		RemoteViews updateViews = balanceHelper.createRemoteViews(context.getPackageName(), appWidgetId,null);
		PendingIntent pendingIntent = balanceHelper.createPendingIntent(appWidgetId);

		updateViews.setOnClickPendingIntent(R.id.balancewidget, pendingIntent);
		appWidgetManager.updateAppWidget(appWidgetId, updateViews);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Set the result
		setResult(RESULT_OK, resultValue);
		// Cleared before finish so that onDestroy does not overwrite RESULT_OK with
		// RESULT_CANCELED.
		needToCancel = false;
		finish();
	}
	
    @Override
    protected void onDestroy() {
            if(needToCancel){
            	this.configCancelOnClick();
            }
            super.onDestroy();
    }

	public void configCancelOnClick() {
		Log.i(MegafonBalanceWidgetActivity.tag, "configCancelOnClick");
		Intent intent = new Intent();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		this.setResult(RESULT_CANCELED, intent);
	}
	
	/**
	 * Returns INVALID_APPWIDGET_ID when the intent carries no widget id.
	 */
	protected int getWidgetId() {
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		return mAppWidgetId;
	}
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. Each dialog is built once and cached until
	 * removeDialog is called for its id.
	 */
	protected static final int DIALOG_PROGRESS = 11;
	protected static final int DIALOG_INFO_PASSWORD = 12;
	protected static final int DIALOG_ERROR = 13;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			// Indeterminate and with an empty title; onPostExecute removes it, not the user.
			dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
			break;
		case DIALOG_INFO_PASSWORD:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.login_get_password_description)
	               .setCancelable(false)
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        // Removing rather than dismissing drops the cached instance, so the
	                        // next request builds it again.
	                        removeDialog(DIALOG_INFO_PASSWORD);
	                   }
	               });
	        dialog =  builder.create();
	        break;
		case DIALOG_ERROR:
	        AlertDialog.Builder builderE = new AlertDialog.Builder(this);
	        // The message is read from error only when the dialog is built. removeDialog before each
	        // show forces a rebuild, so the next failure shows its own text.
	        builderE.setMessage(error)
	               .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        removeDialog(DIALOG_ERROR);
	                   }
	               });
	        dialog =  builderE.create();
	        break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	/**
	 * Opens the non-cancelable password hint dialog; the View argument is not read.
	 */
	public void showInfoPassword(View v){
		Log.i(MegafonBalanceWidgetActivity.tag, "link");
		showDialog(DIALOG_INFO_PASSWORD);
	}

	/**
	 * Runs on the task's background thread, and any failure of downloadBalance reaches
	 * doInBackground as an exception.
	 */
	private void sync(String phone, String password) throws BaseException, IOException {
			BalanceHelper balanceHelper = new BalanceHelper(this);
			balanceHelper.downloadBalance(appWidgetId, phone, password, this);
	}

	class SyncDownloadTask extends AsyncTask<Object, Void, Void> {

		private String phone = null;

		/**
		 * Runs on the UI thread before doInBackground, so error is reset before the background
		 * work can set it.
		 */
		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
			error = null;
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The first catch whose type matches chooses the message. error stays null only when
			// none of the listed exceptions is thrown.
			try {

				phone = (String) params[1];
				String password = (String) params[2];
				
				sync(phone, password);
				
				LogUtils.logPage(LoginActivity.this, this.getClass(), "sync");
			} catch (AuthException e) {
				error = getResources().getString(R.string.AuthException);
			} catch (BalanceNotParsedException e) {
				error = getResources().getString(R.string.BalanceNotParsedException);
			} catch (BaseException e) {
				// Message is the resource string named by the exception's id, followed directly by
				// the exception's own message with no separator.
				error = getResources().getString(e.getErrorMessage()) + e.getMessage();
			} catch (IOException e) {
				Log.e(MegafonBalanceWidgetActivity.tag, ""+e);
				// Here a space separates the resource text from the I/O error detail.
				error = getResources().getString(R.string.IOException) + " " + e.getMessage();
				Log.e(MegafonBalanceWidgetActivity.tag, ""+error);
			}
			
			if(error!=null){
				LogUtils.logPage(LoginActivity.this, this.getClass(), error);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			removeDialog(DIALOG_PROGRESS);
			BalanceHelper balanceHelper = new BalanceHelper(LoginActivity.this);
			// Stores the form values on both outcomes, so a failed attempt keeps what the user
			// typed for the next visit. The provider position is read from the spinner again here.
			balanceHelper.savelogin(appWidgetId,
					etNameWidget.getText().toString(),
					etPhoneWidget.getText().toString(),
					etPasswordWidget.getText()
							.toString(), 50, true, false, spinnerProviderId.getSelectedItemPosition());
			// Failure leaves the activity open, so the user can correct the fields and press login
			// again.
			if(error==null){
				updateBalanceOnView();
			}
			else{
				removeDialog(DIALOG_ERROR);
				showDialog(DIALOG_ERROR);
			}
		}
	}

}
