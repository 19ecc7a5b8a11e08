package com.valvivan.application;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.MiscUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The application log. Lines go to the console and, when the Global configuration enables it, to a
 * log file in the working directory that rolls over by size.
 */
public class Log {

	/**
	 * "%g" is the generation: the current file is app0.log, older ones app1.log and so on.
	 */
	private static final String FILE_PATH_PATTERN = "app%g.log";

	/**
	 * One log file a process, whatever the number of applications.
	 */
	private static FileHandler fileHandler;

	private AbstractApplication application;

	public Log(AbstractApplication application) {
		this.application = application;
	}

	/**
	 * @return the path of the current log file.
	 */
	public String getFilePath() {
		return FILE_PATH_PATTERN.replace("%g", "0");
	}

	public void info(String message) {
		write("INFO", message);
	}

	public void error(Throwable t) {
		write("ERROR", MiscUtils.getPrintedStackTrace(t));
	}

	private void write(String level, String message) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " " + message;
		if ("ERROR".equals(level)) {
			System.err.println(line);
		} else {
			System.out.println(line);
		}
		Configuration.GlobalConfiguration global = application.getConfiguration().getCategory(Configuration.GlobalConfiguration.class);
		if (!global.logFileEnabled) {
			return;
		}
		synchronized (Log.class) {
			writeToFile(global, line);
		}
	}

	private static void writeToFile(Configuration.GlobalConfiguration global, String line) {
		if (fileHandler == null) {
			try {
				fileHandler = new FileHandler(FILE_PATH_PATTERN, (int) Math.min(Integer.MAX_VALUE, global.logFileMaxSizeBytes), global.logFileMaxCount, true);
			} catch (IOException e) {
				throw new UnexpectedError("Failed to open the log file: " + e.toString(), e);
			}
			fileHandler.setFormatter(new Formatter() {
				@Override
				public String format(LogRecord record) {
					return record.getMessage() + System.lineSeparator();
				}
			});
		}
		fileHandler.publish(new LogRecord(java.util.logging.Level.INFO, line));
		fileHandler.flush();
	}

}
