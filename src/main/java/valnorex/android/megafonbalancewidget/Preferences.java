/*
 * Settings screen for one home-screen widget: it inflates the preference XML, fills each
 * preference from BalanceHelper using the widget id from getWidgetId, and writes each user change
 * back through BalanceHelper under that same id. The name, login and password fields and the
 * slider return false from their change listeners, so the framework does not store the value
 * itself and each listener sets the text and title by hand. The check boxes and lists return true
 * and let the framework keep their state as well. Entering a password starts a balance download
 * when a phone is already stored.
 */
package valnorex.android.megafonbalancewidget;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;

import valnorex.android.megafonbalancewidget.widget.preference.SliderPreference;
import valnorex.android.megafonbalancewidget.widget.preference.SliderPreferenceListener;

public class Preferences extends BaseActivity {

	private final String tag = "megafonbalancewidget";
	private BalanceHelper balanceHelper = null;

	/**
	 * Holds the download task most recently started by the password listener; each qualifying
	 * password change replaces it with a new task.
	 */
	private BaseActivity.SyncDownloadTask syncDownloadTask = null;

	// PREFERENCES
	private EditTextPreference namePref = null;
	private EditTextPreference loginPref = null;
	private EditTextPreference passwordPref = null;
	private CheckBoxPreference warningBalance = null;
	private SliderPreference warningBalanceSeekBar = null;
	private CheckBoxPreference onlyWIFI = null;
	private ListPreference updatePeriod = null;
	private ListPreference provider = null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The widget id must be set before any BalanceHelper lookup below, since every stored
		// setting is read and written under it.
		appWidgetId = getWidgetId();
		balanceHelper = new BalanceHelper(this);
		
		namePref = (EditTextPreference) findPreference("name");
		namePref.setText(balanceHelper.getName(appWidgetId));
		namePref.setTitle(balanceHelper.getName(appWidgetId));
		namePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String name = (String) newValue;
				namePref.setText(name);
				namePref.setTitle(name);
				balanceHelper.saveName(appWidgetId, name);
				// Returning false keeps the framework from persisting the value; the text, the
				// title and the stored name are already updated above.
				return false;
			}
		});

		loginPref = (EditTextPreference) findPreference("login");
		// The login is typed on a numeric keyboard, to match a phone number.
		loginPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		loginPref.setText(balanceHelper.getPhone(appWidgetId));
		loginPref.setTitle(balanceHelper.getPhone(appWidgetId));
		loginPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String phone = (String) newValue;
				loginPref.setText(phone);
				loginPref.setTitle(phone);
				balanceHelper.savePhone(appWidgetId, phone);
				return false;
			}
		});

		passwordPref = (EditTextPreference) findPreference("password");
		passwordPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		// Digits are masked as they are typed, and the title below shows only asterisks.
		passwordPref.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordPref.setText(balanceHelper.getPassword(appWidgetId));
		passwordPref.setTitle(showPassword(balanceHelper.getPassword(appWidgetId)));
		passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String password = (String) newValue;
				passwordPref.setText(password);
				passwordPref.setTitle(showPassword(password));
				balanceHelper.savePassword(appWidgetId, password);
				
				// The phone is read back from storage rather than from the login field, so a
				// download runs only if a login was saved earlier.
				String phone = balanceHelper.getPhone(appWidgetId);
				int providerId = balanceHelper.getProviderId(appWidgetId);
				// Both values must be non-empty; for example, a saved phone with an empty password
				// starts no download.
				if (phone.length() > 0 && password.length() > 0) {
					syncDownloadTask = new SyncDownloadTask();
					syncDownloadTask.execute(providerId, phone, password);
				}
				
				return false;
			}
		});

		warningBalance = (CheckBoxPreference) findPreference("warningBalance");
		warningBalance.setChecked(balanceHelper.isWarningBalanceEnabled(appWidgetId));
		warningBalance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Boolean checked = (Boolean) newValue;
			// warningBalanceSeekBar is assigned further down, but this listener only runs on a
			// later user change, by which point the field is set.
			warningBalanceSeekBar.setEnabled(checked);
			balanceHelper.saveWarningBalanceEnabled(appWidgetId, checked);
			// Returning true lets the framework store the checked state too, besides the value
			// saved through BalanceHelper.
			return true;
		}});

		warningBalanceSeekBar = (SliderPreference) findPreference("warningBalanceSeekBar");
		warningBalanceSeekBar.setEnabled(balanceHelper.isWarningBalanceEnabled(appWidgetId));
		// The slider starts at the stored threshold, and its title shows the amount followed by
		// the rub string, so 50 becomes "50 " plus that string.
		warningBalanceSeekBar.setDefaultValue(balanceHelper.getWarningBalance(appWidgetId));
		warningBalanceSeekBar.setTitle(balanceHelper.getWarningBalance(appWidgetId) + " " + getResources().getString(R.string.rub));
		warningBalanceSeekBar.setSliderPreferenceListener(new SliderPreferenceListener() {
			public boolean onSliderPreferenceChange(Preference preference, int newValue) {
				warningBalanceSeekBar.setTitle(newValue + " " + getResources().getString(R.string.rub));
				balanceHelper.saveWarningBalance(appWidgetId, newValue);
				// The title and the stored threshold are already updated here, so the listener
				// returns false.
				return false;
			}
		});

		onlyWIFI = (CheckBoxPreference) findPreference("onlyWIFI");
		onlyWIFI.setChecked(balanceHelper.isOnlyWIFI(appWidgetId));
		onlyWIFI.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean checked = (Boolean) newValue;
				balanceHelper.saveOnlyWIFI(appWidgetId, checked);
				return true;
			}});

		updatePeriod = (ListPreference) findPreference("updatePeriod");
		// ListPreference values are strings, so the stored int period is converted, e.g. 4 becomes
		// "4".
		updatePeriod.setValue("" + balanceHelper.getUpdatePeriod(appWidgetId));
		updatePeriod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Falls back to 4 when the chosen value is not a number; "12" parses to 12.
				int period = 4;
				try {
					period = new Integer((String)newValue);
				} catch (NumberFormatException e) {
				}
				balanceHelper.saveUpdatePeriod(appWidgetId, period);
				return true;
			}});

		int providerId = balanceHelper.getProviderId(appWidgetId);
		provider = (ListPreference) findPreference("providerId");
		provider.setValue("" + providerId);
		// The provider id doubles as an index into the listProvider string array, so id 2 shows
		// that array's third entry.
		provider.setTitle(getResources().getStringArray(R.array.listProvider)[providerId]);
		provider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Uses the same fallback of 4 as the update period when the value does not parse;
				// the title is then refreshed from the array at the new id.
				int providerId = 4;
				try {
					providerId = new Integer((String)newValue);
				} catch (NumberFormatException e) {
				}
				balanceHelper.saveProviderId(appWidgetId, providerId);
				provider.setTitle(getResources().getStringArray(R.array.listProvider)[providerId]);
				return true;
			}});
	}

	@Override
	protected void updateBalanceOnView() {
		// Adds nothing to the base behavior; it only delegates.
		super.updateBalanceOnView();
	}

	/**
	 * Builds one asterisk per character, so "1234" becomes "****", and a null or empty password
	 * gives an empty title.
	 */
	private String showPassword(String password) {
		String result = "";
		if (password != null) {
			for (int i = 0; i < password.length(); i++) {
				result += "*";
			}
		}
		return result;
	}
}
