package com.valvivan.application.util;

import com.valvivan.application.error.UnexpectedError;

/**
 * Runs initialize or shutDown once per state change, under a single mutex, and records whether it
 * succeeded.
 */
public abstract class AbstractLazilyInitialized {

	private boolean initialized = false;
	private boolean initializationFailed = false;
	private boolean shutDownFailed = false;

	private Object stateChangeMutex = new Object();
	
	protected abstract boolean initialize() throws Throwable;
	protected abstract boolean shutDown() throws Throwable;
	
	public boolean isInitialized() {
		return initialized;
	}

	public boolean hasInitializationFailed() {
		return initializationFailed;
	}

	public boolean ensureIsInitialized() {
		synchronized (stateChangeMutex) {
			if (!initialized) {
				// Set before initialize runs, so a failed or throwing initialization is not
				// retried by later calls. Only ensureIsShutDown resets it.
				initialized = true;
				// Even if the initialization fails, the state is considered initialized. The failure is assumed
				// until the initialization succeeds.
				initializationFailed = true;
				try {
					initializationFailed = !initialize();
				} catch (Throwable t) {
					throw new UnexpectedError(t);
				}
			}
			return !initializationFailed;
		}
	}

	public boolean ensureIsShutDown() {
		synchronized (stateChangeMutex) {
			if (initialized) {
				// Cleared before shutDown runs, so a failed shut down is not retried until the
				// next initialization.
				initialized = false;
				// Even if the shut down fails, the state is considered shut down. The failure is assumed until the
				// shut down succeeds.
				shutDownFailed = true;
				try {
					shutDownFailed = !shutDown();
				} catch (Throwable t) {
					throw new UnexpectedError(t);
				}
			}
			return !shutDownFailed;
		}
	}

}
