/*
 * Error type whose getErrorMessage returns the R.string.LockedException resource id.
 */
package valnorex.android.megafonbalancewidget.exception;

import valnorex.android.megafonbalancewidget.R;

public class LockedException extends BaseException {

	@Override
	public int getErrorMessage() {
		return R.string.LockedException;
	}

}
