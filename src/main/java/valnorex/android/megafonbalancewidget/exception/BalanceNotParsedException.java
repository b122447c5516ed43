/*
 * Raised when no balance figure can be parsed from a page; getErrorMessage returns the
 * R.string.BalanceNotParsedException resource id.
 */
package valnorex.android.megafonbalancewidget.exception;

import valnorex.android.megafonbalancewidget.R;

public class BalanceNotParsedException extends BaseException {

	private static final long serialVersionUID = -6116141471400694659L;

	@Override
	public int getErrorMessage() {
		return R.string.BalanceNotParsedException;
	}

}
