/*
 * Drives each job of the app from the entry point Android uses: the configure screen, the update
 * broadcast and the service it starts, the low-balance notification, the detail screen and its
 * menu, settings and the about screen. Device.start in setUp makes background tasks run inline on
 * execute, and Device.idle then delivers their results on the main looper. Widgets are bound
 * through the shadow AppWidgetManager and seeded with BalanceHelper.savelogin. Their shown texts
 * are read back from the widget host. The update, change, rows and text helpers at the end carry
 * the broadcast, preference and view plumbing that the tests share.
 */
package valnorex.android.megafonbalancewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnorex.android.megafonbalancewidget.Device.LOW_PASSWORD;
import static valnorex.android.megafonbalancewidget.Device.LOW_PHONE;
import static valnorex.android.megafonbalancewidget.Device.PASSWORD;
import static valnorex.android.megafonbalancewidget.Device.PHONE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each job of the app, started where Android starts it, against the stand-in account site.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	private Context context;
	private BalanceHelper helper;

	@Before
	public void setUp() throws Exception {
		// Resets the executor each test, so the collecting executor set in the detail-screen test
		// does not leak into others.
		context = Device.start();
		helper = new BalanceHelper(context);
	}

	// 1. Add a widget

	@Test
	public void loginDrawsTheWidgetAndReturnsItsId() {
		// The manifest must map the configure action to LoginActivity, or adding a widget opens
		// nothing.
		assertEquals(LoginActivity.class.getName(), Device.resolve(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)));
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		// savelogin takes name, phone, password, warning threshold 50, warning on, Wi-Fi-only off
		// and provider 2. The login screen must prefill all of these, including spinner position
		// 2.
		helper.savelogin(id, "Home", PHONE, PASSWORD, 50, true, false, 2);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, Device.widgetIntent(id)).setup().get();
		assertEquals(PHONE, text(activity, R.id.etPhoneWidget));
		assertEquals(PASSWORD, text(activity, R.id.etPasswordWidget));
		assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerProviderId)).getSelectedItemPosition());
		assertEquals("Home", text(activity, R.id.etNameWidget));
		((EditText) activity.findViewById(R.id.etNameWidget)).setText("Work");

		// The click starts the login task, which runs at once; idle then delivers its result to
		// the activity.
		activity.findViewById(R.id.buttonLogin).performClick();
		Device.idle();

		// A success must finish with RESULT_OK and the widget id, or the home screen drops the new
		// widget.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// The widget shows the name typed over the stored one ("Work"), and that name is saved
		// too.
		assertEquals("Work", Device.text(id, R.id.textView1));
		assertEquals("123.45 rub", Device.text(id, R.id.textViewBalance));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(helper.getDate(id))), Device.text(id, R.id.textViewDate));
		assertEquals("Work", helper.getName(id));
		assertEquals(PHONE, helper.getPhone(id));
		assertEquals(2, helper.getProviderId(id));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndKeepsTheScreenOpen() {
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, Device.widgetIntent(id)).setup().get();
		((EditText) activity.findViewById(R.id.etPhoneWidget)).setText(PHONE);
		((EditText) activity.findViewById(R.id.etPasswordWidget)).setText("0000");

		activity.findViewById(R.id.buttonLogin).performClick();
		Device.idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The dialog carries the AuthException text, and the screen stays open for another try.
		assertEquals(context.getString(R.string.AuthException), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		// The typed password is stored even though the login failed.
		assertEquals("0000", helper.getPassword(id));
	}

	@Test
	public void passwordLinkShowsItsInfoAndBackCancels() {
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, Device.widgetIntent(id)).setup().get();

		activity.findViewById(R.id.textViewGetPassword).performClick();
		assertEquals(context.getString(R.string.login_get_password_description),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Back cancels but still returns the widget id with RESULT_CANCELED.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	// 2. Scheduled refresh

	@Test
	public void updateBroadcastRefreshesTheWidget() throws Exception {
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		helper.savelogin(id, "Home", PHONE, PASSWORD, 50, true, false, 0);

		// Sends the update broadcast and runs the UpdateService it starts. The PHONE account holds
		// 123.45.
		update(MegafonBalanceWidgetProvider.class, id);

		assertEquals("Home", Device.text(id, R.id.textView1));
		assertEquals("123.45 rub", Device.text(id, R.id.textViewBalance));
		assertEquals(123.45f, helper.getBalance(id), 0.001);
	}

	// 3. Low-balance notice

	@Test
	public void lowBalanceNoticeOpensTheDetailScreenWhichClearsIt() throws Exception {
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		// The LOW account holds 12.3, under the threshold of 50, so the refresh must start
		// NotificationService.
		helper.savelogin(id, "Low", LOW_PHONE, LOW_PASSWORD, 50, true, false, 0);

		update(MegafonBalanceWidgetProvider.class, id);
		assertEquals("NotificationService", Device.runStartedService());

		NotificationManager nm = context.getSystemService(NotificationManager.class);
		// The notification is posted under the widget id.
		Notification notice = shadowOf(nm).getNotification(id);
		assertEquals("Low", shadowOf(notice).getContentTitle());
		assertEquals("Balance 12.3", shadowOf(notice).getContentText());

		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MegafonBalanceWidgetActivity.class.getName(), Device.resolve(tap));
		// Opening the detail screen from the tap must cancel that widget's notification.
		Robolectric.buildActivity(MegafonBalanceWidgetActivity.class, tap).setup();
		assertNull(shadowOf(nm).getNotification(id));
	}

	// 4. Detail screen

	@Test
	public void detailScreenRefreshesStaleDataAndShowsItsRows() {
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		helper.savelogin(id, "Home", PHONE, PASSWORD, 50, true, false, 0);

		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are held instead of run, so the screen is seen before its download
		// ends.
		ShadowPausedAsyncTask.overrideExecutor(background::add);

		MegafonBalanceWidgetActivity activity = Robolectric.buildActivity(MegafonBalanceWidgetActivity.class,
				helper.createWidgetActivityIntent(id)).setup().get();
		// Rows read as title|summary; the loading row has no summary, hence "null".
		assertEquals("Loading. Please wait...|null", rows(activity).get(0));
		assertTrue(activity.findViewById(R.id.ad) instanceof com.google.android.gms.ads.AdView);

		// Running the held download and idling fills the rows from the fetched account and the
		// stored history.
		background.forEach(Runnable::run);
		Device.idle();
		List<String> rows = rows(activity);
		assertEquals("Home|" + PHONE, rows.get(0));
		assertEquals("123.45 rub|Balance", rows.get(1));
		assertTrue(rows.contains(" 250|Bonus points"));
		assertTrue(rows.contains(" Всё включено|Tariff"));
		assertTrue(rows.contains(" 450,00 руб./мес.|With subscription fee"));
		assertTrue(rows.contains(" 0,00 руб.|Without subscription fee"));
		assertTrue(rows.contains(" " + helper.getStatistica(id) + "|Balance history"));

		activity.onBackPressed();
		// Leaving the screen redraws the widget with the balance just fetched.
		assertEquals("123.45 rub", Device.text(id, R.id.textViewBalance));
	}

	// 5. Detail menu

	@Implements(AppWidgetHost.class)
	public static class Host extends ShadowAppWidgetHost {
		static List<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int appWidgetId) {
			deleted.add(appWidgetId);
		}
	}

	@Test
	@Config(shadows = Host.class)
	public void detailMenuSyncsEditsShowsAboutAndDeletes() throws Exception {
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		helper.savelogin(id, "Home", PHONE, PASSWORD, 50, true, false, 0);
		// Stores a 123.45 balance first, so the screen opens on data that Sync must replace.
		helper.downloadBalance(id, PHONE, PASSWORD, context);
		MegafonBalanceWidgetActivity activity = Robolectric.buildActivity(MegafonBalanceWidgetActivity.class,
				helper.createWidgetActivityIntent(id)).setup().get();
		ShadowActivity screen = shadowOf(activity);

		// Swaps the stored account to LOW; Sync must download with these new credentials and show
		// 12.3.
		helper.savelogin(id, "Home", LOW_PHONE, LOW_PASSWORD, 50, true, false, 0);
		assertTrue(screen.clickMenuItem(R.id.itemSync));
		Device.idle();
		assertEquals("12.3 rub|Balance", rows(activity).get(1));

		assertTrue(screen.clickMenuItem(R.id.itemEdit));
		// Edit opens Preferences for a result, passing the widget id.
		Intent edit = screen.getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), Device.resolve(edit));
		assertEquals(id, edit.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		helper.saveName(id, "Work");
		// A RESULT_OK from settings makes the screen reload its rows from storage, so the renamed
		// "Work" shows.
		screen.receiveResult(edit, Activity.RESULT_OK, null);
		assertEquals("Work|" + LOW_PHONE, rows(activity).get(0));

		assertTrue(screen.clickMenuItem(R.id.itemAbout));
		assertEquals(AboutView.class.getName(), Device.resolve(screen.getNextStartedActivity()));

		assertTrue(screen.clickMenuItem(R.id.itemDelete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.sure_to_delete), shadowOf(confirm).getMessage().toString());
		// Confirming deletes the widget id through AppWidgetHost and finishes the screen.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(List.of(id), Host.deleted);
		assertTrue(activity.isFinishing());
	}

	// 6. Settings

	@Test
	public void settingsAreSavedForTheWidgetAndShownAgain() {
		// Id 7 has no bound widget: settings are stored per id whether or not one exists.
		int id = 7;
		PreferenceActivity settings = Robolectric.buildActivity(Preferences.class, Device.widgetIntent(id)).setup().get();
		change(settings, "name", "Work");
		change(settings, "login", PHONE);
		change(settings, "password", PASSWORD);
		// Setting the phone and password starts a download, whose result idle delivers.
		Device.idle();
		assertEquals(123.45f, helper.getBalance(id), 0.001);

		Preference slider = settings.findPreference("warningBalanceSeekBar");
		// The slider is child 1 of the row view that SliderPreference builds.
		SeekBar bar = (SeekBar) ((ViewGroup) slider.getView(null, settings.getListView())).getChildAt(1);
		assertEquals(50, bar.getProgress());
		// A SeekBar with max 100 steps by 100 / 20 = 5 per key press, so 50 becomes 55. The key
		// press counts as a user move, so the listener saves 55.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(55, helper.getWarningBalance(id));

		change(settings, "warningBalance", false);
		change(settings, "onlyWIFI", true);
		change(settings, "updatePeriod", "8");
		change(settings, "providerId", "3");

		// A fresh settings screen must read every value back from storage for id 7.
		settings = Robolectric.buildActivity(Preferences.class, Device.widgetIntent(id)).setup().get();
		assertEquals("Work", settings.findPreference("name").getTitle());
		assertEquals(PHONE, settings.findPreference("login").getTitle());
		assertEquals("****", settings.findPreference("password").getTitle());
		assertEquals("55 rub", settings.findPreference("warningBalanceSeekBar").getTitle());
		// With warnings off, the threshold slider is disabled.
		assertFalse(settings.findPreference("warningBalanceSeekBar").isEnabled());
		assertFalse(((CheckBoxPreference) settings.findPreference("warningBalance")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("onlyWIFI")).isChecked());
		assertEquals("8 hours", settings.findPreference("updatePeriod").getSummary());
		assertEquals("Volga", settings.findPreference("providerId").getTitle());
		assertEquals(8, helper.getUpdatePeriod(id));
		assertTrue(helper.isOnlyWIFI(id));
	}

	// 7. About screen

	@Test
	public void aboutShowsTheVersionName() {
		AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
		// Shows the package versionName.
		assertEquals("1.0", text(about, R.id.aboutViewVersionText));
	}

	// What a refresh rests on

	@Test
	public void refreshSkipsWhatIsNotDueAndWhatHasNoNetwork() throws Exception {
		// A widget with no stored phone (here the 1x1 one) is redrawn from stored values.
		int bare = Device.widget(MegafonBalanceWidgetProvider11.class);
		helper.saveName(bare, "Bare");
		update(MegafonBalanceWidgetProvider11.class, bare);
		assertEquals("Bare", Device.text(bare, R.id.textView1));
		assertFalse(helper.existBalance(bare));

		// A Wi-Fi-only widget downloads on Wi-Fi; right after, it is not due again.
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		helper.savelogin(id, "Home", PHONE, PASSWORD, 50, true, true, 0);
		Device.networks(true, false);
		update(MegafonBalanceWidgetProvider.class, id);
		long date = helper.getDate(id);
		assertTrue(date > 0);
		// An update right after a download is not due, so the date stays the same.
		update(MegafonBalanceWidgetProvider.class, id);
		assertEquals(date, helper.getDate(id));

		// Due again, but on mobile data it downloads nothing and keeps what was stored.
		helper.saveUpdatePeriod(id, 0);
		Device.networks(false, true);
		update(MegafonBalanceWidgetProvider.class, id);
		assertEquals(date, helper.getDate(id));
		assertEquals("", helper.getError(id));
		assertEquals("123.45 rub", Device.text(id, R.id.textViewBalance));
	}

	@Test
	public void refreshShowsErrorsOnTheWidgetButConnectionErrors() throws Exception {
		// One broadcast for two widgets: each shows its own result.
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		helper.savelogin(id, "Home", PHONE, "0000", 50, true, false, 0);
		int good = Device.widget(MegafonBalanceWidgetProvider.class);
		helper.savelogin(good, "Low", LOW_PHONE, LOW_PASSWORD, 10, true, false, 0);
		// One broadcast carries both ids. Each widget gets its own result, and an auth error shows
		// on the widget. Threshold 10 is under 12.3, so no notice starts.
		update(MegafonBalanceWidgetProvider.class, id, good);
		assertEquals("Error:" + context.getString(R.string.AuthException), Device.text(id, R.id.textViewBalance));
		assertEquals("12.3 rub", Device.text(good, R.id.textViewBalance));

		helper.savePassword(id, PASSWORD);
		// The earlier failure stored no date, so this update is due and downloads 123.45.
		update(MegafonBalanceWidgetProvider.class, id);
		helper.saveUpdatePeriod(id, 0);
		Device.closeSite();
		update(MegafonBalanceWidgetProvider.class, id);
		// The connection error is stored, but the widget keeps the last balance rather than
		// showing it.
		assertTrue(helper.getError(id).startsWith(context.getString(R.string.IOException)));
		assertEquals("123.45 rub", Device.text(id, R.id.textViewBalance));
	}

	@Test
	public void noNoticeAboveTheThresholdOrWithWarningsOff() throws Exception {
		int id = Device.widget(MegafonBalanceWidgetProvider.class);
		helper.savelogin(id, "Low", LOW_PHONE, LOW_PASSWORD, 10, true, false, 0);
		update(MegafonBalanceWidgetProvider.class, id);
		// Threshold 50 is now above 12.3, but warnings are off.
		helper.savelogin(id, "Low", LOW_PHONE, LOW_PASSWORD, 50, false, false, 0);
		helper.saveUpdatePeriod(id, 0);
		update(MegafonBalanceWidgetProvider.class, id);
		assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id));
		// update already consumed UpdateService, so any further started service would be a notice.
		assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedService());
	}

	/** The broadcast that Android sends when the widget is due, and the service it starts. */
	private void update(Class<? extends AppWidgetProvider> provider, int... ids) throws Exception {
		// Clears services started earlier, so runStartedService picks the one this broadcast
		// starts.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearStartedServices();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		// Android hands the broadcast to the receiver that the manifest names, and to it alone.
		assertEquals(provider.getName(), context.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
		// Android hands each broadcast to a new receiver instance; this does the same.
		provider.getConstructor().newInstance().onReceive(context, update);
		assertEquals("UpdateService", Device.runStartedService());
	}

	/** What a preference's click or dialog hands on when the user picks a value. */
	private static void change(PreferenceActivity activity, String key, Object value) {
		Preference preference = activity.findPreference(key);
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof CheckBoxPreference) {
				((CheckBoxPreference) preference).setChecked((Boolean) value);
			} else {
				((ListPreference) preference).setValue((String) value);
			}
		}
	}

	/**
	 * The detail screen's "screen" preference holds one row per item. Each row is joined as
	 * title|summary, and a null summary prints as "null".
	 */
	private static List<String> rows(PreferenceActivity activity) {
		PreferenceScreen screen = (PreferenceScreen) activity.findPreference("screen");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			rows.add(screen.getPreference(i).getTitle() + "|" + screen.getPreference(i).getSummary());
		}
		return rows;
	}

	/**
	 * Searches the window's whole view tree.
	 */
	private static String text(Activity activity, int viewId) {
		return Device.text(activity.getWindow().getDecorView(), viewId);
	}
}
