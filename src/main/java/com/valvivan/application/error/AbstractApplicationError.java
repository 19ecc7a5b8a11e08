package com.valvivan.application.error;

/**
 * Base of the errors raised by the application: a {@link StandardError} is shown to the user as a
 * plain message, an {@link UnexpectedError} as a serious error with its details.
 */
public abstract class AbstractApplicationError extends RuntimeException {

	private static final long serialVersionUID = 1;

	public AbstractApplicationError() {
	}

	public AbstractApplicationError(final String message, final Throwable cause) {
		super(message, cause);
	}

	public AbstractApplicationError(final String message) {
		super(message);
	}

	public AbstractApplicationError(final Throwable cause) {
		super(cause);
	}

	/**
	 * @see ErrorManager#getToRethrow(Throwable)
	 */
	public static RuntimeException getToRethrow(final Throwable throwable) {
		return ErrorManager.getToRethrow(throwable);
	}

	/**
	 * @see ErrorManager#rethrow(Throwable)
	 */
	public static void rethrow(final Throwable throwable) {
		ErrorManager.rethrow(throwable);
	}

}
