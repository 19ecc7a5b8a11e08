/*
 * Runs every request of a subclass on one dedicated thread, one at a time. callFunction stores the
 * request in a volatile field and interrupts the sleeping module thread. It then spins until
 * process clears the field and the thread sleeps again, and rethrows any error the request raised.
 * The constructor blocks until the thread first sleeps, and dispose ends the loop and waits for
 * the thread to die, after which callFunction refuses requests.
 */
package com.valvivan.application.util;

import com.valvivan.application.error.UnexpectedError;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractSingleThreadModule<R> {

	/**
	 * Fairness serves concurrent callers in arrival order; holding the lock across the whole
	 * exchange keeps activeRequest and lastRequestError tied to one caller.
	 */
	private Lock requestMutex = new ReentrantLock(true); // Fair lock mutex to perform requests sequentially.
	private Thread theThread;
	private volatile boolean threadSleeping = false;
	private volatile boolean disposeRequested = false;
	private volatile boolean disposed = false;
	private volatile R activeRequest;
	private volatile Throwable lastRequestError;

	/**
	 * Executes the given request on the module thread, one request after the other.
	 */
	protected abstract void executeFunction(R request) throws Throwable;

	protected AbstractSingleThreadModule(ThreadFactory threadFactory) {
		theThread = threadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				process();
			}
		});
		// Construction returns only once the loop has reached its first sleep, so the first
		// request finds the thread waiting.
		theThread.start();
		// Wait for the actual starting of the thread.
		while (!threadSleeping)
			MiscUtils.relieveCPU();
	}

	protected AbstractSingleThreadModule(int threadPriority) {
		this(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread result = new Thread(r,
						MiscUtils.formatThreadName(AbstractSingleThreadModule.class, "FunctionExecutor"));
				result.setDaemon(true);
				result.setPriority(threadPriority);
				return result;
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		if (!disposed)
			dispose();
		super.finalize();
	}

	public void dispose() {
		requestMutex.lock();
		try {
			if (disposed)
				throw new UnexpectedError();
			disposeRequested = true;
			wakeUpTheThread();
			while (theThread.isAlive())
				MiscUtils.relieveCPU();
			disposed = true;
		} finally {
			requestMutex.unlock();
		}
	}

	public boolean isDisposed() {
		return disposed;
	}

	protected void callFunction(R request) throws InvocationTargetException {
		requestMutex.lock();
		try {
			if (disposed)
				throw new UnexpectedError();
			activeRequest = request;
			wakeUpTheThread();
			while (activeRequest != null) {
				// An interrupted caller forwards the interrupt to the module thread, which gives
				// executeFunction a chance to stop.
				if (Thread.currentThread().isInterrupted())
					theThread.interrupt();
				if (!theThread.isAlive())
					// Maybe the request failed enough to stop the thread.
					break;
				else
					MiscUtils.relieveCPU();
			}
			// Wait until the thread goes back to sleep.
			while (!threadSleeping) {
				if (Thread.currentThread().isInterrupted())
					theThread.interrupt();
				if (!theThread.isAlive())
					// Maybe the request failed enough to stop the thread.
					break;
				else
					MiscUtils.relieveCPU();
			}
			// process resets lastRequestError on each success, so a non-null value here is the
			// failure of this request.
			if (lastRequestError != null)
				// The error raised on the module thread is wrapped.
				throw new InvocationTargetException(lastRequestError);
		} finally {
			requestMutex.unlock();
		}
	}

	private void process() {
		while (!disposeRequested) {
			if (activeRequest != null) {
				try {
					executeFunction(activeRequest);
					lastRequestError = null;
				} catch (Throwable t) {
					lastRequestError = t;
				} finally {
					// Clearing the request in finally signals completion to callFunction whether
					// or not executeFunction threw.
					activeRequest = null;
				}
			} else
				sleepFromTheThread();
		}
	}

	private void sleepFromTheThread() {
		threadSleeping = true;
		try {
			MiscUtils.sleepSafely(Long.MAX_VALUE);
			// Clearing the flag after waking keeps the wake-up interrupt from reaching the next
			// executeFunction call.
			MiscUtils.clearCurrentThreadInterruptedStatus();
		} finally {
			threadSleeping = false;
		}
	}

	private void wakeUpTheThread() {
		theThread.interrupt();
	}

	public void waitForTermination() throws InterruptedException {
		theThread.join();
	}

}
