/*
 * Signals rejected login credentials; getErrorMessage supplies the R.string.AuthException text
 * resource id for display.
 */
package valnorex.android.megafonbalancewidget.exception;

import valnorex.android.megafonbalancewidget.R;

public class AuthException extends BaseException {

	private static final long serialVersionUID = -6116141471400694659L;

	@Override
	public int getErrorMessage() {
		return R.string.AuthException;
	}

}
