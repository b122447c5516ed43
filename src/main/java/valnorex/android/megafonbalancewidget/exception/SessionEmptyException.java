/*
 * Error type whose getErrorMessage supplies the R.string.SessionEmptyException resource id for its
 * user-facing text.
 */
package valnorex.android.megafonbalancewidget.exception;

import valnorex.android.megafonbalancewidget.R;

public class SessionEmptyException extends BaseException {

	private static final long serialVersionUID = -8238737205612089039L;

	@Override
	public int getErrorMessage() {
		return R.string.SessionEmptyException;
	}

}
