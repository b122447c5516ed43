/*
 * Declares an empty class with no fields or methods.
 */
package valnorex.android.megafonbalancewidget.net;

public class MegafonNetworkAdapter2 {
}
