/*
 * Error type whose getErrorMessage supplies the R.string.SccRobotsDenyException resource id for
 * its user-facing text.
 */
package valnorex.android.megafonbalancewidget.exception;

import valnorex.android.megafonbalancewidget.R;

public class SccRobotsDenyException extends BaseException {

	private static final long serialVersionUID = -4766352194463740127L;

	@Override
	public int getErrorMessage() {
		return R.string.SccRobotsDenyException;
	}

}
