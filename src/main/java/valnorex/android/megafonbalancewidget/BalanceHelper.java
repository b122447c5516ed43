/*
 * Stores each home-screen widget's login, settings and last downloaded balance in one shared
 * preferences file, and builds the widget's RemoteViews and launch intents from those values.
 * Every key is the widget id followed by a suffix, so all widgets share the file without clashing.
 * downloadBalance checks the network, fetches the balance through the network adapter and writes
 * the results with a timestamp and an empty error. On failure it writes a localized error message
 * and an error timestamp instead, then rethrows. createRemoteViews and the getters read those same
 * keys back, and the preferences object is loaded lazily once per helper.
 */
package valnorex.android.megafonbalancewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import valnorex.android.megafonbalancewidget.exception.AuthException;
import valnorex.android.megafonbalancewidget.exception.BaseException;
import valnorex.android.megafonbalancewidget.exception.NoInternetConnectionException;
import valnorex.android.megafonbalancewidget.model.Balance;
import valnorex.android.megafonbalancewidget.net.MegafonNetworkAdapter;

public class BalanceHelper {

	/**
	 * Used for system services, resources, the preferences file and intent creation;
	 * downloadBalance uses its own context parameter only for error message lookups.
	 */
	private Context context = null;

	/**
	 * Key suffixes appended to the widget id, e.g. widget 7 stores its balance under "7_balance";
	 * _TARIF has no leading underscore, so its key is "7tarif".
	 */
	private static final String _ERROR = "_error";

	private static final String _ERROR_DATE = "_error_date";
	private static final String _DATE = "_date";
	private static final String _CREDIT = "_credit";
	private static final String _BALANCE = "_balance";
	private static final String _BONUS = "_bonus";
	private static final String _WARNING_BALANCE_ENABLED = "_WARNING_BALANCE_ENABLED";
	private static final String _WARNING_BALANCE = "_WARNING_BALANCE";
	private static final String _UPDATE_PERIOD = "_UPDATE_PERIOD";
	private static final String _ONLY_WIFI = "_ONLY_WIFI";
	private static final String _PROVIDER = "_PROVIDER";
	private static final String _TARIF = "tarif";
	private static final String _STATISTICA = "_STATISTICA";
	private static final String _ABONPLATA = "_ABONPLATA";
	private static final String _ABONPLATAWithout = "_ABONPLATAWithout";

	/**
	 * Filled on first use by getSharedPreferences and reused afterwards.
	 */
	private SharedPreferences preferences = null;
	
	public BalanceHelper(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Downloading balance of user
	 * 
	 * @param appWidgetId id of widget
	 * @param phone phone of user
	 * @param password password of user
	 * @param context context used to read error messages
	 * @throws NoInternetConnectionException there is no suitable network connection
	 * @throws BaseException error while downloading balance
	 * @throws IOException connection error
	 */
	public void downloadBalance(final int appWidgetId, String phone ,String password, Context context)
			throws BaseException, IOException {
		// Runs before any preference is touched, so a missing connection throws without recording
		// an error or error date.
		if (!isNetworkAvailable(appWidgetId))
			throw new NoInternetConnectionException();
		
		SharedPreferences localPreferences = getSharedPreferences();
		// One editor collects all writes of a download so they are committed together in a single
		// commit.
		Editor edit = localPreferences.edit();

		try {
			MegafonNetworkAdapter networkAdapter = new MegafonNetworkAdapter();
			Balance balance = networkAdapter.downloadUserBalance(phone, password);
			// A null balance leaves the previous balance, bonus, tariff and statistics in place,
			// yet credit, date and the empty error are still written, so it is recorded as a
			// success.
			if(balance != null)
			{
				edit.putFloat(appWidgetId + _BALANCE, (float) balance.getBalance());
				edit.putString(appWidgetId + _BONUS, balance.getBonus());
				edit.putString(appWidgetId + _TARIF, balance.getTarif());
				// The history gets the balance truncated to an int, e.g. 123.75 is recorded as
				// "123".
				edit.putString(appWidgetId + _STATISTICA, calcStatistic(localPreferences.getString(appWidgetId + _STATISTICA, ""), "" + (int) balance.getBalance()));
				edit.putString(appWidgetId + _ABONPLATA, balance.getAbonplata());
				edit.putString(appWidgetId + _ABONPLATAWithout, balance.getAbonplataWithout());
			}
			// Credit is read from the same adapter instance after downloadUserBalance has run.
			edit.putFloat(appWidgetId + _CREDIT, (float) networkAdapter.getCredit());
			edit.putLong(appWidgetId + _DATE, new Date().getTime());
			// An empty error string marks the last download as successful; getError also returns
			// "" when nothing was ever stored.
			edit.putString(appWidgetId + _ERROR, "");
			edit.commit();
		} catch (AuthException e) {
			// Authentication failures get a fixed localized message without the exception's own
			// text.
			String message = context.getString(R.string.AuthException);
			Log.e("megafonbalancewidget", "" + message);
			edit.putString(appWidgetId + _ERROR, message);
			edit.putLong(appWidgetId + _ERROR_DATE, new Date().getTime());
			edit.commit();
			throw e;

		} catch (BaseException e) {
			// The message is the localized text for the exception's resource id followed directly
			// by its own message, with no separator.
			String message = context.getResources().getString(
					e.getErrorMessage())
					+ e.getMessage();
			Log.e("megafonbalancewidget", "" + message);
			
		 	edit.putString(appWidgetId + _ERROR, message);
		 	edit.putLong(appWidgetId + _ERROR_DATE, new Date().getTime());
			edit.commit();
			
			throw e;
		} catch (IOException e) {

			// IOException messages begin with the R.string.IOException text; createRemoteViews
			// looks for that text to tell connection errors apart.
			String message = context.getResources().getString(R.string.IOException) + " " + e.getMessage();
			Log.e("megafonbalancewidget", "" + message);
			
		 	edit.putString(appWidgetId + _ERROR, message);
		 	edit.putLong(appWidgetId + _ERROR_DATE, new Date().getTime());
			edit.commit();
			
			throw e;
		}
	}

	/**
	 * Merges today's record into the history string of "key:balance" entries separated by ';',
	 * where the key is day of month followed by the zero-based month. Example: history
	 * "153:100;163:90" on 17 April gives key "173"; the last entry does not start with it, so
	 * "173:85" is appended. On 16 April the last entry would be replaced by "163:85" and nothing
	 * appended.
	 */
	private String calcStatistic(String string, String balance) {
			Calendar c = Calendar.getInstance();
			String date = "" + c.get(Calendar.DAY_OF_MONTH) + c.get(Calendar.MONTH);
			String record = date + ":" + balance;
			
			// An empty history splits into one empty element, so split.length is at least 1 and
			// the empty element is skipped in the loop.
			String[] split = string.split(";");
			if(split.length > 0 && split[split.length - 1].indexOf(date) == 0)
			{
				split[split.length - 1] = record;
				// Clearing the record marks that today's entry replaced the last one and must not
				// be appended again.
				record = "";
			}
			
			// With 40 stored records and a new one to append, the loop starts at 40 - 29 = 11,
			// copies 29 records and the new one follows; when today's entry was replaced instead,
			// it starts at 10 and copies 30.
			StringBuilder sb = new StringBuilder();

			// keep only the last 30 records, the new one among them
			for(int i = Math.max(0, split.length - (record.length() > 0 ? 29 : 30)); i < split.length; i++)
			{
				String s = split[i];
				// Empty segments, from an empty history or doubled separators, are dropped.
				if(s.length() > 0)
				{
					if(sb.length() > 0)
					{
						sb.append(";");
					}
					sb.append(s);
				}
			}
			// The new record is appended after the trim. With empty history, the result starts
			// with ';'.
			if(record.length() > 0)
			{
				sb.append(";").append(record);					
			}
			
			return sb.toString();
	}

	/**
	 * Scans every network by type name; when the widget is set to Wi-Fi only, a connected mobile
	 * network is ignored.
	 */
	private boolean isNetworkAvailable(int appWidgetId) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		if(isOnlyWIFI(appWidgetId))
		{
			return haveConnectedWifi;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	
	/**
	 * Builds the widget layout showing the name, then either the stored balance with the currency
	 * text or the error, then the last update time. A null error means no error.
	 */
	public RemoteViews createRemoteViews(String packageName, int mAppWidgetId, String error)
	{
        // Get the layout for the App Widget
        RemoteViews updateViews = new RemoteViews(packageName, R.layout.example_appwidget);
        updateViews.setTextViewText(R.id.textView1, getName(mAppWidgetId));
        
        // Connection errors are hidden so the last stored balance stays visible after a failed
        // download.
        if(error != null && error.indexOf(context.getResources().getString(R.string.IOException)) > -1)
        {
        	error = null;
        }
        if(error == null)
		{
        	// Shows -1.0 when no balance was ever stored, since getBalance defaults to -1.
        	updateViews.setTextViewText(R.id.textViewBalance, "" + getBalance(mAppWidgetId) + " " + context.getResources().getString(R.string.rub));
		}
        else
        {
        	updateViews.setTextViewText(R.id.textViewBalance, "Error:" + error);
        }
        
        Date today = new Date();
        Date dateUpdated = new Date(getDate(mAppWidgetId));
        // If the last successful update was today in local time, only HH:mm is shown; otherwise
        // dd-MM-yy. With no stored date, getDate returns 0 and the epoch day is shown.
        if(today.getDate() == dateUpdated.getDate() && today.getMonth() == dateUpdated.getMonth() && today.getYear() == dateUpdated.getYear())
        {
        	updateViews.setTextViewText(R.id.textViewDate, dateFormatTime(dateUpdated));
        }
        else
        {
        	updateViews.setTextViewText(R.id.textViewDate, dateFormatDay(dateUpdated));
        }
        
        return updateViews;
	}

	/**
	 * Each formatter builds its own SimpleDateFormat per call, so no instance is shared between
	 * callers.
	 */
	public String dateFormat(Date date)
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd-MM-yy");
		return simpleDateFormat.format(date);
	}
	public String dateFormatTime(Date date)
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		return simpleDateFormat.format(date);
	}
	public String dateFormatDay(Date date)
	{
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yy");
		return simpleDateFormat.format(date);
	}

	public PendingIntent createPendingIntent(int mAppWidgetId)
	{
        Intent defineIntent = createWidgetActivityIntent(mAppWidgetId);
        
        // Request code 0 is reused for every widget; the widgets still get separate PendingIntents
        // because their intents carry different data URIs.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
	}

	public Intent createWidgetActivityIntent(int mAppWidgetId) {
		Intent defineIntent = new Intent(this.context, MegafonBalanceWidgetActivity.class);
        defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        defineIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Setting the intent's own URI as its data makes intents for different widget ids unequal
        // under Intent.filterEquals, which ignores extras. Without it all widgets would share one
        // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the id extra.
        defineIntent.setData(Uri.parse(defineIntent.toUri(Intent.URI_INTENT_SCHEME)));
		return defineIntent;
	}

	/**
	 * Writes all login settings in one commit; booleans are stored as int 1 or 0, matching the
	 * flag getters. The update period is not written here.
	 */
	public void savelogin(int mAppWidgetId, String name,
			String phone, String password, int warningBalance, boolean warningBalanceEnabled, boolean onlyWIFI, int providerId) {
		// Write the values to the SharedPreferences object for this widget
		SharedPreferences localPreferences = getSharedPreferences();
		Editor editor = localPreferences.edit();
		editor.putString(mAppWidgetId + "_name", name);
		editor.putString(mAppWidgetId + "_phone", phone);
		editor.putString(mAppWidgetId + "_password", password);
		editor.putInt(mAppWidgetId + _WARNING_BALANCE, warningBalance);
		editor.putInt(mAppWidgetId + _WARNING_BALANCE_ENABLED, warningBalanceEnabled ? 1 : 0);
		editor.putInt(mAppWidgetId + _ONLY_WIFI, onlyWIFI ? 1 : 0);
		editor.putInt(mAppWidgetId + _PROVIDER, providerId);
		editor.commit();
	}
	
	/**
	 * Each save call opens its own editor and commits one value, so several calls mean several
	 * separate writes.
	 */
	private void save(int mAppWidgetId, String key, String value)
	{
		// Write the value to the SharedPreferences object for this widget
		SharedPreferences localPreferences = getSharedPreferences();
		Editor editor = localPreferences.edit();
		editor.putString(mAppWidgetId + key, value);
		editor.commit();
	}
	private void save(int mAppWidgetId, String key, int value)
	{
		// Write the value to the SharedPreferences object for this widget
		SharedPreferences localPreferences = getSharedPreferences();
		Editor editor = localPreferences.edit();
		editor.putInt(mAppWidgetId + key, value);
		editor.commit();
	}
	public void saveName(int mAppWidgetId, String name)
	{
		save(mAppWidgetId, "_name", name);
	}

	public String getName(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String name = localPreferences.getString(mAppWidgetId + "_name", "");
		return name;
	}

	public void savePhone(int mAppWidgetId, String phone)
	{
		save(mAppWidgetId, "_phone", phone);
	}

	public String getPhone(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String phone = localPreferences.getString(mAppWidgetId + "_phone", "");
		return phone;
	}

	public void savePassword(int mAppWidgetId, String password)
	{
		save(mAppWidgetId, "_password", password);
	}

	public String getPassword(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String password = localPreferences.getString(mAppWidgetId + "_password", "");
		return password;
	}
	
	/**
	 * Tells a missing balance apart from a stored value, since getBalance returns -1 in both the
	 * missing case and for a real -1.
	 */
	public boolean existBalance(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		return localPreferences.contains(mAppWidgetId + _BALANCE);
	}

	public float getBalance(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		float balance = localPreferences.getFloat(mAppWidgetId + _BALANCE, -1);
		return balance;
	}

	public int getWarningBalance(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		// Defaults to 50 when no threshold was saved.
		int warningBalance = localPreferences.getInt(mAppWidgetId + _WARNING_BALANCE, 50);
		return warningBalance;
	}

	public void saveWarningBalance(int mAppWidgetId, int warningBalance)
	{
		save(mAppWidgetId, _WARNING_BALANCE, warningBalance);
	}
	
	public int getUpdatePeriod(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		// Defaults to 4 when no period was saved.
		int period = localPreferences.getInt(mAppWidgetId + _UPDATE_PERIOD, 4);
		return period;
	}

	public int getProviderId(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		int providerId = localPreferences.getInt(mAppWidgetId + _PROVIDER, 0);
		return providerId;
	}

	public void saveUpdatePeriod(int mAppWidgetId, int updatePeriod)
	{
		save(mAppWidgetId, _UPDATE_PERIOD, updatePeriod);		
	}

	public void saveProviderId(int mAppWidgetId, int providerId)
	{
		save(mAppWidgetId, _PROVIDER, providerId);		
	}

	public boolean isWarningBalanceEnabled(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		// A missing flag defaults to 1, so warnings are on until turned off.
		int flag = localPreferences.getInt(mAppWidgetId + _WARNING_BALANCE_ENABLED, 1);
		return flag == 1;
	}

	public void saveWarningBalanceEnabled(int mAppWidgetId, boolean warningBalanceEnabled)
	{
		save(mAppWidgetId, _WARNING_BALANCE_ENABLED, warningBalanceEnabled ? 1 : 0);		
	}

	public boolean isOnlyWIFI(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		// A missing flag defaults to 0, so any connected network is allowed.
		int flag = localPreferences.getInt(mAppWidgetId + _ONLY_WIFI, 0);
		return flag == 1;
	}

	public void saveOnlyWIFI(int mAppWidgetId, boolean onlywifi)
	{
		save(mAppWidgetId, _ONLY_WIFI, onlywifi ? 1 : 0);		
	}

	public float getCredit(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		// Returns -1 until a download has stored a credit.
		float credit = localPreferences.getFloat(mAppWidgetId + _CREDIT, -1);
		return credit;
	}
	

	public String getBonus(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String bonus;
		// getString throws ClassCastException when the key holds a non-string value; the fallback
		// reads it as a float and renders it, e.g. 12.5 becomes "12.5".
		try {
			bonus = localPreferences.getString(mAppWidgetId + _BONUS, "");
		} catch (java.lang.ClassCastException e) {
			bonus = "" + localPreferences.getFloat(mAppWidgetId + _BONUS, 0);
		}
		return bonus;
	}
	public String getTarif(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String tarif = localPreferences.getString(mAppWidgetId + _TARIF, "");
		return tarif;
	}	
	public String getStatistica(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String statistica = localPreferences.getString(mAppWidgetId + _STATISTICA, "");
		return statistica;
	}	
	public String getAbonplata(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String abonplata = localPreferences.getString(mAppWidgetId + _ABONPLATA, "");
		return abonplata;
	}	

	public String getAbonplataWithout(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String abonplata = localPreferences.getString(mAppWidgetId + _ABONPLATAWithout, "");
		return abonplata;
	}	


	public long getDate(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		// Returns 0 when no download has succeeded yet.
		long date = localPreferences.getLong(mAppWidgetId + _DATE, 0);
		return date;
	}

	public String getError(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		String error = localPreferences.getString(mAppWidgetId + _ERROR, "");
		return error;
	}
	
	public long getErrorDate(int mAppWidgetId) {
		SharedPreferences localPreferences = getSharedPreferences();
		// Returns 0 when no error has been recorded.
		long errordate = localPreferences.getLong(mAppWidgetId + _ERROR_DATE, 0);
		return errordate;
	}
	
	
	private SharedPreferences getSharedPreferences() {
		if(preferences == null)
		{
			// One private file serves all widgets; the keys' widget-id prefixes keep their values
			// apart.
			preferences = context.getSharedPreferences("megafonbalancewidget", Context.MODE_PRIVATE);
		}
		return preferences;
	}
}
