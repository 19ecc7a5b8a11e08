package com.valvivan.application.error;

import com.valvivan.application.AbstractApplication;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.Listener;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.window.UnexpectedErrorDialog;

import java.awt.Component;
import java.awt.Image;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ErrorManager {

	private Lock exceptionHandlerLock = new ReentrantLock();
	private List<Listener<Throwable>> errorlisteners = new ArrayList<Listener<Throwable>>();
	private AbstractApplication application;

	public ErrorManager(final AbstractApplication application) {
		this.application = application;
		initialize();
	}

	public AbstractApplication getApplication() {
		return this.application;
	}

	/**
	 * Initialize the handling of uncaught exceptions. May be overriden by subclasses.
	 */
	protected void initialize() {
		// The handler is JVM-wide and DELEGATE is static, so the last ErrorManager created
		// receives every uncaught exception.
		Thread.setDefaultUncaughtExceptionHandler(new TheUncaughtExceptionHandler());
		TheUncaughtExceptionHandler.DELEGATE = this;
		// AWT creates the named class through its no-argument constructor and calls
		// handle(Throwable) for event-dispatch exceptions. That is why the delegate is held in a
		// static field.
		System.setProperty("sun.awt.exception.handler", TheUncaughtExceptionHandler.class.getName());
	}

	/**
	 * @return The uncaught exception listeners.
	 */
	public List<Listener<Throwable>> getErrorlisteners() {
		return this.errorlisteners;
	}

	/**
	 * Indicates if a exception should be ignored. Each implementation may override this to handle one or more benign exceptions, which will not be displayed to the user.
	 * 
	 * @param uncaughtException
	 *            The uncaught exception.
	 * @return <code>true</code> if the exception is benign and should be ignored. <code>false</code> if the exception must be notified.
	 */
	protected boolean isBenign(final Throwable uncaughtException) {
		return false;
	}

	/**
	 * Handles an uncaught exception deciding whether it must be reported or should be ignored. Every error notified is reported in the log of the application and, unless another error is being
	 * handled at the same time, displayed to the user in a dialog window.
	 * 
	 * @param uncaughtException
	 *            An uncaught exception.
	 */
	public void handleUncaughtException(final Throwable uncaughtException) {

		// Check if this is a known and irrelevant problem
		if(isBenign(uncaughtException)) {

			// Store in app log
			try {
				// Logging and analytics failures are swallowed so that handling an error never
				// throws a new one.
				getApplication().getLog().info("Benign exception skipped: " + MiscUtils.getPrintedStackTrace(uncaughtException));

				this.application.getAnalytics().track("Benign Exception", uncaughtException.toString() + "\n" + Arrays.toString(uncaughtException.getStackTrace()));
			} catch(final Throwable t) {}

			// Halt execution
			return;
		}

		// Listeners hear about every non-benign error, even one that is later only logged because
		// another error holds the lock.
		notifyListeners(uncaughtException);

		// tryLock does not wait. An error that arrives while another thread is handling one is
		// only logged: it is neither tracked nor shown.
		if(!this.exceptionHandlerLock.tryLock()) {

			// Store in app log
			getApplication().getLog().error(uncaughtException);

			// Halt execution
			return;
		}

		try {

			try {

				// Store in app log
				getApplication().getLog().error(uncaughtException);

				this.application.getAnalytics().track("Uncaught Exception", MiscUtils.getPrintedStackTrace(uncaughtException));
			} catch(final Throwable t) {}

			// Display the error to the user
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					displayError(uncaughtException);
				}
			});
		} finally {
			// The lock covers only logging and scheduling. The dialog runs later on the event
			// thread, outside the lock.
			this.exceptionHandlerLock.unlock();
		}
	}

	/**
	 * While this is set, further displayError calls return without showing anything. The flag is
	 * reset in finally, so a failing dialog does not block later ones. It is not synchronized.
	 */
	private boolean displayingError = false;

	/**
	 * Display an uncaught exception to the user using an appropriate dialog window.
	 * 
	 * @param uncaughtException
	 *            An uncaught exception.
	 */
	public void displayError(final Throwable uncaughtException) {
		if(this.displayingError) {
			return;
		}
		this.displayingError = true;
		try {
			if(uncaughtException instanceof StandardError) {
				showStandardErrorDialog(uncaughtException);
			} else {
				showUnexpectedErrorDialog(uncaughtException);
			}
		} finally {
			this.displayingError = false;
		}
	}

	/**
	 * Inform registered listeners about the uncaught exception.
	 * 
	 * @param exception
	 *            The uncaught exception.
	 */
	protected void notifyListeners(final Throwable exception) {
		// Each listener gets its own daemon thread for each error, so a slow or throwing listener
		// does not delay the caller or other listeners. Call order is not defined.
		for(final Listener<Throwable> l : this.errorlisteners) {
			new Thread(MiscUtils.formatThreadName(getClass(), "Uncaught Exception Notifier")) {

				{
					setDaemon(true);
				}

				@Override
				public void run() {
					l.handle(exception);
				}
			}.start();
		}
	}

	public void showStandardErrorDialog(final Throwable error) {
		final String text = formatError(error);
		final int messageType = JOptionPane.ERROR_MESSAGE;
		final Component parent = MiscUtils.getCurrentWindow();
		final String title = MessageFormat.format(T.t("Error - {0}"), getApplication().getName());
		final Image iconImage = getApplication().getIconImage();

		MiscUtils.showLargeMessageDialog(parent, title, iconImage, text, messageType);
	}

	public void showUnexpectedErrorDialog(final Throwable error) {
		UnexpectedErrorDialog.show(this.application, MiscUtils.getCurrentWindow(), error);
	}

	/**
	 * Return a text describing an error. Implementations may customize the way an error is presented. Implementations must ensure this method never renders an empty string.
	 * 
	 * @return A text describing an error.
	 */
	public String formatError(final Throwable throwable) {

		// Out-of-memory and null-pointer errors get fixed messages, and their own text is dropped.
		if(throwable instanceof OutOfMemoryError) {
			return T.t("The memory is not enough to perform the requested action(s). You may need to restart the software.");
		} else if(throwable instanceof NullPointerException) {
			return T.t("An internal error occurred. The system may become unstable.");
		} else {
			String result = throwable.toString();
			// This keeps the result non-empty even if an override of toString returns null or an
			// empty string.
			if((result == null) || (result.length() == 0)) {
				result = throwable.getClass().getName();
			}
			String sourceName = throwable.getClass().getName();
			// The fully qualified class name in the text is replaced by a caption of the simple
			// name. "Exception" becomes "Error" unless the caption already contains "Error".
			if(result.contains(sourceName)) {
				String targetName = MiscUtils.identifierToCaption(throwable.getClass().getSimpleName());
				if(!targetName.contains("Error") && targetName.contains("Exception")) {
					targetName = targetName.replace("Exception", "Error");
				}
				result = result.replace(sourceName, targetName);
			}
			if(throwable.getCause() != null) {
				// This only takes effect when the message embeds cause.toString() verbatim, as the
				// Throwable(Throwable) constructor does. The cause is formatted recursively.
				result = result.replace(throwable.getCause().toString(), formatError(throwable.getCause()));
			}
			// "javax" is replaced first; otherwise it would become "systemx". These replacements
			// hit every occurrence in the text, not only package names.
			result = result.replace("javax", "system");
			result = result.replace("java", "system");
			return result;
		}
	}

	/**
	 * @throws RuntimeException
	 *             a {@link StandardError} if the throwable is a {@link StandardError}, otherwise an {@link UnexpectedError}, with <code>throwable.toString()</code> as a message.
	 */
	public static void rethrow(final Throwable throwable) {
		throw getToRethrow(throwable);
	}

	/**
	 * This returns rather than throws, so callers can write "throw getToRethrow(e)" and the
	 * compiler sees the path end.
	 */
	public static RuntimeException getToRethrow(final Throwable throwable) {
		return getToRethrow(null, throwable, true);
	}

	/**
	 * @throws RuntimeException
	 *             a {@link StandardError} if the throwable is a {@link StandardError}, otherwise an {@link UnexpectedError}, with (<code>context + ": " + throwable.toString()</code>) or
	 *             <code>throwable.toString()</code> (if the context is <code>null</code>) as a message.
	 */
	public static void rethrow(final String context, final Throwable throwable) {
		throw getToRethrow(context, throwable);
	}

	public static RuntimeException getToRethrow(final String context, final Throwable throwable) {
		return getToRethrow(context, throwable, true);
	}

	/**
	 * @throws RuntimeException
	 *             a {@link StandardError} if the throwable is a {@link StandardError}, or if it is not an {@link UnexpectedError} and <code>unknownErrorIsUnexpected==false</code>; otherwise an
	 *             {@link UnexpectedError}. The message is (<code>context + ": " + throwable.toString()</code>) or <code>throwable.toString()</code> (if the context is <code>null</code>).
	 */
	public static void rethrow(final String context, final Throwable throwable, final boolean unknownErrorIsUnexpected) {
		throw getToRethrow(context, throwable, unknownErrorIsUnexpected);
	}

	/**
	 * An UnexpectedError always stays unexpected, even when the flag is false. A StandardError
	 * always stays standard, and other throwables follow the flag. The original is kept as the
	 * cause.
	 */
	private static RuntimeException getToRethrow(final String context, final Throwable throwable, final boolean unknownErrorIsUnexpected) {
		if(throwable instanceof UnexpectedError) {
			if(context != null) {
				return new UnexpectedError(context + ": " + throwable.toString(), throwable);
			} else {
				return new UnexpectedError(throwable.toString(), throwable);
			}
		} else if((throwable instanceof StandardError) || !unknownErrorIsUnexpected) {
			if(context != null) {
				return new StandardError(context + ": " + throwable.toString(), throwable);
			} else {
				return new StandardError(throwable.toString(), throwable);
			}
		} else {
			if(context != null) {
				return new UnexpectedError(context + ": " + throwable.toString(), throwable);
			} else {
				return new UnexpectedError(throwable.toString(), throwable);
			}
		}
	}

	public static class TheUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

		public static ErrorManager DELEGATE;

		/**
		 * This is the entry point named by sun.awt.exception.handler. No thread is known, so null
		 * is passed.
		 */
		public void handle(final Throwable thrown) {
			this.uncaughtException(null, thrown);
		}

		@Override
		public void uncaughtException(final Thread t, final Throwable e) {
			// Exceptions raised before any ErrorManager exists are dropped silently.
			if(DELEGATE != null) {
				DELEGATE.handleUncaughtException(e);
			}
		}
	}

}
