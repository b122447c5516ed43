/*
 * Raised when a login yields no balance page address; getErrorMessage returns the
 * R.string.ResultEmptyException resource id.
 */
package valnorex.android.megafonbalancewidget.exception;

import valnorex.android.megafonbalancewidget.R;

public class ResultEmptyException extends BaseException {

	private static final long serialVersionUID = -1437189417037678370L;

	@Override
	public int getErrorMessage() {
		return R.string.ResultEmptyException;
	}

}
