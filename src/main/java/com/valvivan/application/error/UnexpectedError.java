/*
 * Marks a serious application error whose toString shows "Serious Error" plus the message.
 */
package com.valvivan.application.error;

public class UnexpectedError extends AbstractApplicationError {

	private static final long serialVersionUID = 1;

	public UnexpectedError() {
		// Default constructor
	}

	public UnexpectedError(final String message, final Throwable cause) {
		super(message, cause);
	}

	public UnexpectedError(final String message) {
		super(message);
	}

	public UnexpectedError(final Throwable cause) {
		super(cause);
	}

	@Override
	public String toString() {
		String s = "Serious Error";
		if(getMessage() != null) {
			// Every "Serious Error: " inside the message is removed first, so a message "Serious
			// Error: disk" still prints as "Serious Error: disk".
			s += ": " + getMessage().replace(s + ": ", "");
		}
		return s;
	}

}
