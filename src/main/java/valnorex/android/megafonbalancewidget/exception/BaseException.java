/*
 * Abstract app error: subclasses supply a string resource id through getErrorMessage, and
 * getMessage returns the message field, or "" when it is null.
 */
package valnorex.android.megafonbalancewidget.exception;

public abstract class BaseException extends Exception {

	private static final long serialVersionUID = 6737189439199449717L;

	protected String message;
	
	@Override
	public String getMessage() {
		return message != null ? message : "";
	}
	
	public abstract int getErrorMessage();
}
