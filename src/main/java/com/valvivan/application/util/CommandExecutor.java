package com.valvivan.application.util;

import com.valvivan.application.error.StandardError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Launches one command line as a process, in a working directory and with extra environment
 * variables, and gives access to that process.
 */
public class CommandExecutor {

	private String commandLine;
	private File workingDir;
	private Map<String, String> env;
	private Process launchedProcess;

	/**
	 * Runs the command line with the streams of this program, optionally waiting for its end.
	 * 
	 * @throws StandardError
	 *             if the command cannot start or, when waited for, ends with a non-zero status.
	 */
	public static void run(String commandLine, boolean waitForEnd) throws InterruptedException {
		Process process;
		try {
			process = new ProcessBuilder(splitArguments(commandLine)).inheritIO().start();
		} catch (IOException e) {
			throw new StandardError("Failed to run the command <" + commandLine + ">: " + e.toString(), e);
		}
		if (waitForEnd) {
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				throw new StandardError("The command <" + commandLine + "> ended with the status " + exitValue);
			}
		}
	}

	/**
	 * Quotes the argument when it is empty or holds white space or quotes, so that
	 * {@link #splitArguments(String)} reads it back as one argument.
	 */
	public static String quoteArgument(String argument) {
		if (argument.length() > 0 && !argument.matches(".*[\\s\"'].*")) {
			return argument;
		}
		return "\"" + argument.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Splits on white space outside double quotes. Inside double quotes a backslash escapes the
	 * next character.
	 */
	public static String[] splitArguments(String commandLine) {
		List<String> result = new ArrayList<String>();
		StringBuilder argument = new StringBuilder();
		boolean inArgument = false;
		boolean quoted = false;
		for (int i = 0; i < commandLine.length(); i++) {
			char c = commandLine.charAt(i);
			if (quoted) {
				if (c == '\\' && i + 1 < commandLine.length()) {
					argument.append(commandLine.charAt(++i));
				} else if (c == '"') {
					quoted = false;
				} else {
					argument.append(c);
				}
			} else if (c == '"') {
				quoted = true;
				inArgument = true;
			} else if (Character.isWhitespace(c)) {
				if (inArgument) {
					result.add(argument.toString());
					argument.setLength(0);
					inArgument = false;
				}
			} else {
				argument.append(c);
				inArgument = true;
			}
		}
		if (inArgument) {
			result.add(argument.toString());
		}
		return result.toArray(new String[result.size()]);
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public void setWorkingDir(File workingDir) {
		this.workingDir = workingDir;
	}

	public void setEnv(Map<String, String> env) {
		this.env = env;
	}

	/**
	 * @throws StandardError
	 *             if the process cannot start.
	 */
	public void startProcess() {
		ProcessBuilder builder = new ProcessBuilder(splitArguments(commandLine));
		builder.directory(workingDir);
		if (env != null) {
			builder.environment().putAll(env);
		}
		try {
			launchedProcess = builder.start();
		} catch (IOException e) {
			throw new StandardError("Failed to start the process <" + commandLine + ">: " + e.toString(), e);
		}
	}

	/**
	 * @return the process, or null before it was started.
	 */
	public Process getLaunchedProcess() {
		return launchedProcess;
	}

	public boolean isProcessAlive() {
		return launchedProcess != null && launchedProcess.isAlive();
	}

	/**
	 * Closes the streams connected to the process.
	 */
	public void disconnectProcess() {
		if (launchedProcess == null) {
			return;
		}
		try {
			launchedProcess.getOutputStream().close();
		} catch (IOException ignored) {
		}
		try {
			launchedProcess.getInputStream().close();
		} catch (IOException ignored) {
		}
		try {
			launchedProcess.getErrorStream().close();
		} catch (IOException ignored) {
		}
	}

	public void killProcess() {
		if (launchedProcess != null) {
			launchedProcess.destroyForcibly();
		}
	}
}
