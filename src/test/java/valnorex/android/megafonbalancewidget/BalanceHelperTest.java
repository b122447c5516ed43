/*
 * Tests BalanceHelper under Robolectric against the account site that Device.start launches. Every
 * test uses one widget id and seeds values straight into the app's preferences, then reads them
 * back through the helper. The tests cover four rules: the balance history is capped, a download
 * is refused without an allowed network, createRemoteViews formats values and errors in set ways,
 * and downloadBalance stores particular error text and dates for each exception.
 */
package valnorex.android.megafonbalancewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static valnorex.android.megafonbalancewidget.Device.PASSWORD;
import static valnorex.android.megafonbalancewidget.Device.PHONE;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnorex.android.megafonbalancewidget.exception.AuthException;
import valnorex.android.megafonbalancewidget.exception.NoInternetConnectionException;
import valnorex.android.megafonbalancewidget.exception.ResultEmptyException;

/**
 * The rules that the jobs rest on: the balance history, the network rule, what the widget shows,
 * and what a download stores on each error.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceHelperTest {

	/**
	 * Stored keys are this id plus a suffix, so the history key below becomes "3_STATISTICA".
	 */
	private static final int ID = 3;

	private Context context;
	private BalanceHelper helper;
	/**
	 * The same file the helper reads, which lets a test plant history, name, balance and date
	 * without a download.
	 */
	private SharedPreferences stored;

	@Before
	public void setUp() throws Exception {
		// Device.start runs background tasks inline and leaves only mobile data connected, so a
		// download works unless a test changes the networks.
		context = Device.start();
		helper = new BalanceHelper(context);
		stored = context.getSharedPreferences("megafonbalancewidget", Context.MODE_PRIVATE);
	}

	@Test
	public void historyKeepsOneRecordADayAndTheLast30() throws Exception {
		// Thirty records, x1:1 through x30:30, each after a ";".
		StringBuilder history = new StringBuilder();
		for (int day = 1; day <= 30; day++) {
			history.append(";x").append(day).append(":").append(day);
		}
		stored.edit().putString(ID + "_STATISTICA", history.toString()).commit();

		Calendar c = Calendar.getInstance();
		// Today's record key is the day of month followed by Calendar's zero-based month. The
		// ":123" is the 123.45 balance of the PHONE account, without its fraction.
		String today = "" + c.get(Calendar.DAY_OF_MONTH) + c.get(Calendar.MONTH) + ":123";
		// The second pass is a second download on the same day: it must replace today's record,
		// not add one, so the count stays 30 and x2:2 stays first.
		for (int i = 0; i < 2; i++) {
			helper.downloadBalance(ID, PHONE, PASSWORD, context);
			String[] records = helper.getStatistica(ID).split(";");
			assertEquals(30, records.length);
			// The first download appended today's record and dropped the oldest, x1:1.
			assertEquals("x2:2", records[0]);
			assertEquals(today, records[29]);
		}
	}

	@Test
	public void downloadsOnlyOnAnAllowedNetwork() throws Exception {
		// Only mobile is up after setUp, so Wi-Fi-only already blocks the download.
		helper.saveOnlyWIFI(ID, true);
		assertNoDownload();

		helper.saveOnlyWIFI(ID, false);
		Device.networks(false, false);
		assertNoDownload();

		helper.saveOnlyWIFI(ID, true);
		Device.networks(true, false);
		helper.downloadBalance(ID, PHONE, PASSWORD, context);
		assertEquals(123.45f, helper.getBalance(ID), 0.001);
	}

	/**
	 * A refused download must store neither a balance nor an error date.
	 */
	private void assertNoDownload() throws Exception {
		try {
			helper.downloadBalance(ID, PHONE, PASSWORD, context);
			fail();
		} catch (NoInternetConnectionException e) {
			assertFalse(helper.existBalance(ID));
			assertEquals(0, helper.getErrorDate(ID));
		}
	}

	@Test
	public void widgetHidesConnectionErrorsAndShowsOthers() {
		long now = System.currentTimeMillis();
		stored.edit().putString(ID + "_name", "Home").putFloat(ID + "_balance", 10.5f).putLong(ID + "_date", now).commit();

		// apply inflates the RemoteViews into a real view tree so its texts can be read.
		View widget = helper.createRemoteViews(context.getPackageName(), ID,
				context.getString(R.string.IOException) + " timeout").apply(context, null);
		assertEquals("Home", Device.text(widget, R.id.textView1));
		assertEquals("10.5 rub", Device.text(widget, R.id.textViewBalance));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), Device.text(widget, R.id.textViewDate));

		// 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days back.
		long before = now - 2 * 24 * 60 * 60 * 1000L;
		stored.edit().putLong(ID + "_date", before).commit();
		widget = helper.createRemoteViews(context.getPackageName(), ID, "Locked").apply(context, null);
		assertEquals("Error:Locked", Device.text(widget, R.id.textViewBalance));
		assertEquals(new SimpleDateFormat("dd-MM-yy").format(new Date(before)), Device.text(widget, R.id.textViewDate));
	}

	@Test
	public void downloadStoresTheTextOfEachError() throws Exception {
		// Kept so the site can be restored after pointing it at a missing path and a closed port.
		String site = System.getProperty(Device.SITE);
		try {
			helper.downloadBalance(ID, PHONE, "0000", context);
			fail();
		} catch (AuthException e) {
			assertEquals(context.getString(R.string.AuthException), helper.getError(ID));
			assertTrue(helper.getErrorDate(ID) > 0);
		}

		System.setProperty(Device.SITE, site + "/none");
		try {
			helper.downloadBalance(ID, PHONE, PASSWORD, context);
			fail();
		} catch (ResultEmptyException e) {
			assertEquals(context.getString(R.string.ResultEmptyException), helper.getError(ID));
		}

		Device.closeSite();
		try {
			helper.downloadBalance(ID, PHONE, PASSWORD, context);
			fail();
		} catch (IOException e) {
			assertEquals(context.getString(R.string.IOException) + " " + e.getMessage(), helper.getError(ID));
		}
		// None of the three failures stored a balance or a download date.
		assertFalse(helper.existBalance(ID));
		assertEquals(0, helper.getDate(ID));

		System.setProperty(Device.SITE, site);
		helper.downloadBalance(ID, PHONE, PASSWORD, context);
		// A success clears the error text left by the IOException.
		assertEquals("", helper.getError(ID));
		assertTrue(helper.getDate(ID) > 0);
	}
}
