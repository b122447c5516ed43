/*
 * Tests the network adapter two ways. Two downloads run against an AccountSite started once for
 * the class, and parseStep1 and parseBalance are checked on literal HTML. The site is reached
 * through the same system property that the app's downloads read.
 */
package valnorex.android.megafonbalancewidget.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import accountsite.AccountSite;
import valnorex.android.megafonbalancewidget.exception.AuthException;
import valnorex.android.megafonbalancewidget.model.Balance;

/**
 * The adapter against the stand-in account site, and its parser on literal pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MegafonNetworkAdapterTest {

	private static AccountSite site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = new AccountSite(Paths.get("stubs/site/accounts.txt"));
		// start(0) takes a free port and returns the address that the adapter then uses.
		System.setProperty("megafonbalancewidget.site", site.start(0));
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	@Test
	public void goodLoginReturnsTheAccount() throws Exception {
		Balance balance = new MegafonNetworkAdapter().downloadUserBalance("9167654321", "4321");
		assertEquals(12.30, balance.getBalance(), 0.001);
		// The site's phone comes back with a +7 prefix.
		assertEquals("+79167654321", balance.getPhone());
		assertEquals("0", balance.getBonus());
		assertEquals("Простой", balance.getTarif());
		assertEquals("0,00 руб.", balance.getAbonplata());
		assertEquals("95,50 руб./мес.", balance.getAbonplataWithout());
	}

	@Test(expected = AuthException.class)
	public void wrongPasswordIsRefused() throws Exception {
		new MegafonNetworkAdapter().downloadUserBalance("9167654321", "1234");
	}

	@Test
	public void parserReadsTheTokenAndBothLayouts() {
		MegafonNetworkAdapter adapter = new MegafonNetworkAdapter();
		// Gives the CSRF value "t1". The same form without the leading paragraph and the second
		// input gives null, and so does a form without a CSRF field.
		assertEquals("t1", adapter.parseStep1("<p><form action=/><input name=\"CSRF\" value=\"t1\"><input value=\"x\"></form>"));
		assertNull(adapter.parseStep1("<form action=/><input name=\"CSRF\" value=\"t1\"></form>"));
		assertNull(adapter.parseStep1("<p><form action=/><input name=\"j_username\" value=\"x\"></form>"));

		// First layout: the comma decimal "-7,5" parses to -7.5, the quote entities are stripped
		// from the tariff, and no phone block leaves the phone null.
		Balance first = adapter.parseBalance("<p>Баланс <div> -7,5 <span>руб.</span>"
				+ "Тариф <div>&laquo;Go&raquo;</div>Бонусные баллы<div>3<span>");
		assertEquals(-7.5, first.getBalance(), 0.001);
		assertEquals("Go", first.getTarif());
		assertEquals("3", first.getBonus());
		assertNull(first.getPhone());

		// Second layout, found by the ui-label-balance class: "55,10" becomes 55.10, and "+7 926
		// 000 00 01" loses its spaces.
		Balance second = adapter.parseBalance("<p><div class=\"ui-label ui-label-balance\"  ><span class=ui-label>55,10 <span class=r>р</span></div>"
				+ "Ваш номер<div class=private-office-info-phone>+7 926 000 00 01</div>");
		assertEquals(55.10, second.getBalance(), 0.001);
		assertEquals("+79260000001", second.getPhone());

		// A page with no readable balance yields null, not a Balance with 0.
		assertNull(adapter.parseBalance("<p>Баланс пуст</p>"));
		assertNull(adapter.parseBalance("<p><div class=\"ui-label ui-label-balance\"  >55,10</div>"));
	}
}
