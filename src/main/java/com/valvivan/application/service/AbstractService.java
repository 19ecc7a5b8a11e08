package com.valvivan.application.service;

import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.util.MiscUtils;

/**
 * A service that is set up (initialized), then activated, then interrupted and cleaned up. Every
 * state change happens under the life cycle mutex.
 */
public abstract class AbstractService {

	protected boolean initialized = false;
	protected boolean active = false;
	private boolean verbose = false;
	private final Object lifeCycleMutex = new Object();

	protected abstract String getServiceName();

	protected abstract void setUp() throws Exception;

	protected abstract void cleanUp() throws Exception;

	protected abstract void triggerActivation() throws Exception;

	protected abstract void triggerInterruption() throws Exception;

	protected abstract void waitForCompleteInterruption();

	public Object getLifeCycleMutex() {
		return lifeCycleMutex;
	}

	public boolean isSetup() {
		return initialized;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	protected void logInfo(String s) {
		System.out.println(s);
	}

	protected void logError(String s) {
		System.err.println(s);
	}

	/**
	 * Sets the service up if needed, then activates it. On failure the service is brought back to
	 * its inactive, cleaned up state and the error is thrown again.
	 */
	public void start() {
		synchronized (lifeCycleMutex) {
			if (active) {
				return;
			}
			logInfo("Starting " + getServiceName());
			try {
				if (!initialized) {
					setUp();
					initialized = true;
				}
				triggerActivation();
				active = true;
			} catch (Throwable t) {
				try {
					if (initialized) {
						cleanUp();
						initialized = false;
					}
				} catch (Throwable t2) {
					handleInconsistentState();
				}
				throw ErrorManager.getToRethrow(getServiceName() + " start error", t);
			}
		}
	}

	/**
	 * Interrupts the service if it is active, then cleans it up.
	 */
	public void stop() {
		synchronized (lifeCycleMutex) {
			if (!initialized && !active) {
				return;
			}
			logInfo("Stopping " + getServiceName());
			try {
				if (active) {
					try {
						triggerInterruption();
						waitForCompleteInterruption();
					} finally {
						active = false;
					}
				}
				if (initialized) {
					try {
						cleanUp();
					} finally {
						initialized = false;
					}
				}
			} catch (Throwable t) {
				handleInconsistentState();
				throw ErrorManager.getToRethrow(getServiceName() + " stop error", t);
			}
		}
	}

	/**
	 * Stops the service if it is active, runs the task, and starts the service again if it was
	 * active, even when the task fails.
	 */
	public void withTemporaryInterruptionIfActive(Runnable runnable) {
		synchronized (lifeCycleMutex) {
			boolean wasActive = active;
			if (wasActive) {
				stop();
			}
			try {
				runnable.run();
			} finally {
				if (wasActive) {
					start();
				}
			}
		}
	}

	/**
	 * Called when the service could not be brought to a known state: the state is logged and the
	 * service considered inactive and cleaned up.
	 */
	protected void handleInconsistentState() {
		logError(getServiceName() + " inconsistent state detected (initialized=" + initialized + ", active=" + active + "). Resetting it.");
		initialized = false;
		active = false;
	}

	/**
	 * Called from the threads of a running service when it fails: the error is logged and the
	 * service stopped.
	 */
	public void handleRunErrorAndStop(Throwable t) {
		logError(getServiceName() + " run error: " + MiscUtils.getPrintedStackTrace(t));
		new Thread(MiscUtils.formatThreadName(getClass(), "Stopper")) {
			{
				setDaemon(true);
			}

			@Override
			public void run() {
				try {
					stop();
				} catch (Throwable t2) {
					logError(MiscUtils.getPrintedStackTrace(t2));
				}
			}
		}.start();
	}
}
