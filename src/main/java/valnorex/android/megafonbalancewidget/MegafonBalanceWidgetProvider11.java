/*
 * Adds nothing; all update handling comes from MegafonBalanceWidgetProvider.
 */
package valnorex.android.megafonbalancewidget;

public class MegafonBalanceWidgetProvider11 extends MegafonBalanceWidgetProvider {

}
