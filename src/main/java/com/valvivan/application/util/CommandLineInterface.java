/*
 * Launches an external command on a background thread and lets a subclass talk to the process
 * through its standard streams. execute calls executeAsynchronously, whose orchestration thread
 * runs orchestrate. orchestrate starts the process through a CommandExecutor and hands it to
 * communicate; the return value becomes the execution result, and any throwable is stored as the
 * execution error. Reads go through the acquireSafely methods, which fill the output and error
 * buffers on a single-thread executor bounded by a timeout. On failure, execute rethrows the
 * error, by default wrapped in DiagnosticData.
 */
package com.valvivan.application.util;

import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A generic command line interface.
 */
public abstract class CommandLineInterface<T> {

	private String commandOptions;
	private File executableFile;
	private File workingDirectory;
	private Map<String, String> env;

	/**
	 * Default bound for each acquireSafely read, passed to MiscUtils.readUntil; the
	 * acquireSafelyAvailable methods lower it to 1000 ms while they run.
	 */
	private int safeReadingTimeoutMilliseconds = 5000;

	/**
	 * Set to true by default, disable it to hide diagnostic data when a command error occurs.
	 */
	private boolean diagnosticDataCollectionEnabled = true;

	/**
	 * A per-instance lock, so only starts of the same instance are serialized.
	 */
	private final Object STARTUP_MUTEX = new Object();

	private CommandExecutor commandExecutor; // Used to launch the command and handle its raw standard streams.
	private Thread orchestrationThread;

	/**
	 * True while starting the thread that will communicate with the process ('executeAsynchronously' method call),
	 * false once starting instructions failed or succeeded.
	 */
	private boolean starting = false;

	/**
	 * These initializers call overridable factories during construction, before a subclass's own
	 * fields are set, so overrides must not depend on those fields. Nothing in this class clears
	 * the buffers between runs; communicate resets them as needed, as main does.
	 */
	private ByteArrayOutputStream outputBuffer = createOutputBuffer();
	private ByteArrayOutputStream errorBuffer = createErrorBuffer();

	/**
	 * Created anew by each orchestrate call and shut down when it ends, so it is usable only
	 * inside communicate.
	 */
	private ExecutorService safeReadingExecutor;

	private T executionResult;
	private Throwable executionError;

	protected abstract T communicate(Process process);

	public CommandLineInterface(File workingDirectory, File executableFile, String commandOptions) {
		this.commandOptions = commandOptions;
		this.executableFile = executableFile;
		this.workingDirectory = workingDirectory;
	}

	public String getCommandOptions() {
		return commandOptions;
	}

	public void setCommandOptions(String commandOptions) {
		this.commandOptions = commandOptions;
	}

	public File getExecutableFile() {
		return executableFile;
	}

	public void setExecutableFile(File executableFile) {
		this.executableFile = executableFile;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	public Map<String, String> getEnv() {
		return env;
	}

	public void setEnv(Map<String, String> env) {
		this.env = env;
	}

	public int getSafeReadingTimeoutMilliseconds() {
		return safeReadingTimeoutMilliseconds;
	}

	public void setSafeReadingTimeoutMilliseconds(int safeReadingTimeoutMilliseconds) {
		this.safeReadingTimeoutMilliseconds = safeReadingTimeoutMilliseconds;
	}

	protected ByteArrayOutputStream createOutputBuffer() {
		return new ByteArrayOutputStream();
	}

	protected ByteArrayOutputStream createErrorBuffer() {
		return new ByteArrayOutputStream();
	}

	protected ByteArrayOutputStream getOutputBuffer() {
		return outputBuffer;
	}

	protected ByteArrayOutputStream getErrorBuffer() {
		return errorBuffer;
	}

	public CommandExecutor getCommandExecutor() {
		return commandExecutor;
	}

	public ExecutorService getSafeReadingExecutor() {
		return safeReadingExecutor;
	}

	protected boolean isDiagnosticDataCollectionEnabled() {
		return diagnosticDataCollectionEnabled;
	}

	protected void setDiagnosticDataCollectionEnabled(boolean diagnosticDataCollectionEnabled) {
		this.diagnosticDataCollectionEnabled = diagnosticDataCollectionEnabled;
	}

	/**
	 * Runs on the orchestration thread for any throwable that escapes orchestrate; an override
	 * that does not store it makes execute treat the run as successful.
	 */
	protected void handleOrchestrationError(Throwable t) {
		executionError = t;
	}

	/**
	 * Three checks cover the whole run: the start window before the thread exists, the
	 * orchestration thread itself, and a process that outlives that thread.
	 */
	public boolean isExecuting() {
		if (starting)
			return true;
		if (orchestrationThread != null && orchestrationThread.isAlive())
			return true;
		if (commandExecutor != null && commandExecutor.isProcessAlive())
			return true;
		return false;
	}

	public T execute() {
		executeAsynchronously();
		waitForExecutionEnd();
		Throwable error = getExecutionError();
		if (error != null)
			// Rethrow the error, with diagnostic data if enabled.
			if (isDiagnosticDataCollectionEnabled())
				throw new DiagnosticData(error, collectAvailableDiagnosticData());
			else
				ErrorManager.rethrow(error);
		// On success this is whatever communicate returned, which may be null.
		return executionResult;
	}

	public void executeAsynchronously() {
		// To ensure that the execution is started once only.
		synchronized (STARTUP_MUTEX) {
			if (isExecuting())
				throw new UnexpectedError("The command already executing");
			// Marks the run as executing before orchestrationThread is assigned, so isExecuting,
			// and with it waitForExecutionEnd, report no end during that gap.
			starting = true;
			// A new run reports its own result or error only.
			executionResult = null;
			executionError = null;
			try {
				orchestrationThread = createOrchestrationThread();
				orchestrationThread.start();
			} finally {
				// Once the thread is running, its liveness replaces this flag; if creating or
				// starting the thread throws, the flag is still cleared and the exception reaches
				// the caller.
				starting = false;
			}
		}
	}

	public void waitForExecutionEnd() {
		// Busy-waits on isExecuting, so it also waits for a process that is still alive after the
		// orchestration thread has ended.
		while (isExecuting())
			MiscUtils.relieveCPU();
	}

	/**
	 * Only interrupts the orchestration thread; whether the run stops depends on how communicate
	 * and the readers react to the interrupt.
	 */
	public void requestExecutionInterruption() {
		if (orchestrationThread != null)
			orchestrationThread.interrupt();
	}

	public T getExecutionResult() {
		return executionResult;
	}

	public Throwable getExecutionError() {
		return executionError;
	}

	protected CommandExecutor createCommandExecutor() {
		CommandExecutor result = new CommandExecutor();
		// The executable path is quoted so that spaces in it survive, while the options are
		// appended exactly as given.
		result.setCommandLine(CommandExecutor.quoteArgument(getExecutableFile().getPath()) + " " + getCommandOptions());
		result.setWorkingDir(getWorkingDirectory());
		result.setEnv(getEnv());
		return result;
	}

	protected Thread createOrchestrationThread() {
		return new Thread(
			MiscUtils.formatThreadName(CommandLineInterface.class, "Executor of " + this)) {
				{
					// As a daemon, the thread does not keep the JVM running while a command is
					// unfinished.
					setDaemon(true);
				}

				@Override
				public void run() {
					try {
						orchestrate();
					} catch (Throwable t) {
						handleOrchestrationError(t);
					}
				}

			};
	}

	protected void orchestrate() {
		// The executor is assigned before startProcess, so collectAvailableDiagnosticData can
		// inspect it even when the start fails.
		commandExecutor = createCommandExecutor();
		commandExecutor.startProcess();

		safeReadingExecutor = createSafeReadingExecutor();
		try {
			executionResult = communicate(commandExecutor.getLaunchedProcess());
		} finally {
			// Cleanup runs whether communicate returns or throws: shutdownNow first interrupts any
			// pending read task, then the process is disconnected and killed if it is still
			// running.
			safeReadingExecutor.shutdownNow();
			commandExecutor.disconnectProcess();
			if (commandExecutor.isProcessAlive())
				commandExecutor.killProcess();
		}
	}

	protected ExecutorService createSafeReadingExecutor() {
		return Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				return createSafeReadingThread(runnable);
			}
		});
	}

	protected Thread createSafeReadingThread(Runnable runnable) {
		Thread result = new Thread(runnable,
			MiscUtils.formatThreadName(CommandLineInterface.class, "Safe Reader"));
		result.setDaemon(true);
		return result;
	}

	/**
	 * Read the output stream of the given process safely into the output buffer, until one of the given endings is
	 * reached or the safe reading timeout expires.
	 * 
	 * @param process the process for which we want to acquire information.
	 * @param endings the byte sequences at which the reading stops.
	 * @return the value returned by the underlying reading operation.
	 */
	@SuppressWarnings("rawtypes")
	protected int acquireSafelyOutputDataUntil(Process process, byte[]... endings) {
		try {
			Listener<Future> onTimeout = null;
			// No timeout listener is given; the bytes read are appended to outputBuffer, and
			// readUntil's return value is passed back unchanged.
			return MiscUtils.readUntil(safeReadingExecutor, process.getInputStream(), outputBuffer,
				safeReadingTimeoutMilliseconds, onTimeout, endings);
		} catch (IOException e) {
			throw new StandardError("Output stream reading error: " + e.toString(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	protected int acquireSafelyErrorDataUntil(Process process, byte[]... endings) {
		try {
			Listener<Future> onTimeout = null;
			return MiscUtils.readUntil(safeReadingExecutor, process.getErrorStream(), errorBuffer,
				safeReadingTimeoutMilliseconds, onTimeout, endings);
		} catch (IOException e) {
			throw new StandardError("Error stream reading error: " + e.toString(), e);
		}
	}

	protected void acquireSafelyAvailableOutputData(Process process) {
		int initialTimeout = getSafeReadingTimeoutMilliseconds();
		// No endings are passed, leaving this shorter timeout to bound the read; finally restores
		// the previous value even when reading fails.
		setSafeReadingTimeoutMilliseconds(1000);
		try {
			acquireSafelyOutputDataUntil(process, new byte[][] {});
		} catch (Throwable e) {
			// Errors are ignored, the data read until then is kept.
		} finally {
			setSafeReadingTimeoutMilliseconds(initialTimeout);
		}
	}

	protected void acquireSafelyAvailableErrorData(Process process) {
		int initialTimeout = getSafeReadingTimeoutMilliseconds();
		setSafeReadingTimeoutMilliseconds(1000);
		try {
			acquireSafelyErrorDataUntil(process, new byte[][] {});
		} catch (Throwable e) {
			// Errors are ignored, the data read until then is kept.
		} finally {
			setSafeReadingTimeoutMilliseconds(initialTimeout);
		}
	}

	protected int acquireSafelyOutputDataUntil(Process process, String... endings) {
		// Each ending is encoded with getCharset so that it matches the bytes the process writes
		// in that charset.
		byte[][] endingsAsBytes = new byte[endings.length][];
		for (int i = 0; i < endings.length; i++)
			endingsAsBytes[i] = endings[i].getBytes(getCharset());
		return acquireSafelyOutputDataUntil(process, endingsAsBytes);
	}

	protected int acquireSafelyErrorDataUntil(Process process, String... endings) {
		byte[][] endingsAsBytes = new byte[endings.length][];
		for (int i = 0; i < endings.length; i++)
			endingsAsBytes[i] = endings[i].getBytes(getCharset());
		return acquireSafelyErrorDataUntil(process, endingsAsBytes);
	}

	protected void provideSafelyInput(Process process, byte[] bytes) {
		try {
			process.getOutputStream().write(bytes);
			process.getOutputStream().flush();
		} catch (IOException e) {
			throw new StandardError("Input stream writing error: " + e.toString(), e);
		}
	}

	protected void provideSafelyInput(Process process, String s) {
		provideSafelyInput(process, s.getBytes(getCharset()));
	}

	protected void waitSafelyFor(Process process, int timeoutMilliSeconds) {
		try {
			// waitFor returns false when the timeout elapses and the process is still running,
			// which is reported as StandardError; an interrupted wait becomes UnexpectedError.
			if (!process.waitFor(timeoutMilliSeconds, TimeUnit.MILLISECONDS))
				throw new StandardError("Process interruption timeout");
		} catch (InterruptedException e) {
			throw new UnexpectedError(e);
		}
	}

	protected String collectAvailableDiagnosticData() {
		try {
			String result = "";
			// If orchestration failed before commandExecutor was assigned, this throws, and the
			// outer catch returns a failure note instead.
			Process process = commandExecutor.getLaunchedProcess();
			result += "- Options: " + Arrays.toString(CommandExecutor.splitArguments(commandOptions));
			if (process == null)
				result += "\n- Process status: failed to start";
			else {
				try {
					// exitValue throws IllegalThreadStateException while the process is running,
					// which selects the "not terminated" text.
					result += "\n- Process status: terminated with exit value: "
							+ commandExecutor.getLaunchedProcess().exitValue();
				} catch (IllegalThreadStateException e) {
					result += "\n- Process status: not terminated";
				}
				// Unread data is drained into the buffers first, so the logs include what the
				// process wrote after communicate stopped reading.
				acquireSafelyAvailableOutputData(process);
				acquireSafelyAvailableErrorData(process);
				String outputLogs = new String(getOutputBuffer().toByteArray(), getCharset());
				String errorLogs = new String(getErrorBuffer().toByteArray(), getCharset());
				outputLogs = cleanLogs(outputLogs);
				// Empty logs show as <NONE>; cleanLogs is the subclass hook for filtering them,
				// and by default returns them unchanged.
				result += "\n- Diagnostic output logs: " + (outputLogs.length() > 0 ? outputLogs : "<NONE>");
				errorLogs = cleanLogs(errorLogs);
				result += "\n- Diagnostic error logs: " + (errorLogs.length() > 0 ? errorLogs : "<NONE>");
			}
			return result;
		} catch (Throwable t) {
			// Any failure yields a short note instead of an exception, so collecting diagnostics
			// never replaces the error being reported.
			return "Diagnostic data collection failed (" + t.toString() + ")";
		}
	}

	protected String cleanLogs(String outputLogs) {
		return outputLogs;
	}

	protected Charset getCharset() {
		return Charset.defaultCharset();
	}

	@Override
	public String toString() {
		return "CommandLineInterface [commandOptions=" + commandOptions + "]";
	}

	public static class DiagnosticData extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public DiagnosticData(Throwable cause, String diagnosticDataString) {
			// The message is the cause's toString, a newline, "Context: " and the diagnostic text,
			// and the cause stays attached.
			super(cause.toString() + "\nContext: " + diagnosticDataString, cause);
		}

	}

	public static void main(String[] args) {
		// A demonstration that runs cmd /C date with no working directory and parses the date
		// shown in its output.
		CommandLineInterface<Date> dateInterface = new CommandLineInterface<Date>(null, new File("cmd"), "/C date") {

			@Override
			protected CommandExecutor createCommandExecutor() {
				return super.createCommandExecutor();
			}

			@Override
			protected Date communicate(Process process) {
				// Reading stops after the prompt text, and reset discards it so the buffer holds
				// only the next field.
				acquireSafelyOutputDataUntil(process, new byte[][] { "The current date is: ".getBytes() });
				getOutputBuffer().reset();
				acquireSafelyOutputDataUntil(process, new byte[][] { "/".getBytes() });
				// Each field is read up to its separator, which is removed before parsing; the
				// first two fields are taken as day and month, and the last runs to the end of the
				// line as the year.
				Integer date = Integer.valueOf(getOutputBuffer().toString().replace("/", "").trim());
				getOutputBuffer().reset();
				acquireSafelyOutputDataUntil(process, new byte[][] { "/".getBytes() });
				Integer month = Integer.valueOf(getOutputBuffer().toString().replace("/", "").trim());
				getOutputBuffer().reset();
				acquireSafelyOutputDataUntil(process, new byte[][] { "\n".getBytes() });
				Integer year = Integer.valueOf(getOutputBuffer().toString().trim());
				// Date counts years from 1900 and months from 0.
				return new Date(year - 1900, month - 1, date);
			}
		};
		// Read or parse failures inside communicate surface here through execute, wrapped with
		// diagnostic data.
		Date currentDate = dateInterface.execute();
		System.out.println("date according to the command line: " + currentDate);
	}

}
