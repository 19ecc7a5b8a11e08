package com.valvivan.application.error;

/**
 * An error whose message is meant for the user, shown without technical details.
 */
public class StandardError extends AbstractApplicationError {

	private static final long serialVersionUID = 1;

	public StandardError(final String message) {
		super(message);
	}

	public StandardError(final String message, final Throwable cause) {
		super(message, cause);
	}

	@Override
	public String toString() {
		return getMessage();
	}

}
