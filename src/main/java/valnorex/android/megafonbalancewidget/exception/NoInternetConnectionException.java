/*
 * Error type whose getErrorMessage returns the R.string.NoInternetConnectionException resource id
 * for a user-facing message.
 */
package valnorex.android.megafonbalancewidget.exception;

import valnorex.android.megafonbalancewidget.R;

public class NoInternetConnectionException extends BaseException {

	private static final long serialVersionUID = -7096154059650534054L;

	@Override
	public int getErrorMessage() {
		return R.string.NoInternetConnectionException;
	}

}
