/*
 * Drives the application's start-up, command-line options, configuration file, error formatting
 * and dialogs, log file and usage tracking through applications built by
 * AbstractApplication.createTestApplication. The tests share app.properties in the working
 * directory and the default locale, so a test may write that file before creating its application,
 * and the after-method deletes the file and restores English. The tracking test runs a local HTTP
 * server and waits for deliveries. main exists so that --run-class can name this very class and
 * record what it receives.
 */
package com.valvivan.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.FileUtils;
import com.valvivan.application.window.UnexpectedErrorDialog;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The framework's own start, in the working directory that surefire gives.
 */
public class ApplicationTest {

	/**
	 * Each call of main appends its arguments here, and commandLineOptionsAreApplied reads only
	 * the last entry.
	 */
	private static List<String[]> runClassArguments = Collections.synchronizedList(new ArrayList<String[]>());

	public static void main(String[] args) {
		runClassArguments.add(args);
	}

	@After
	public void removeConfiguration() {
		// Deletes the configuration file that tests write or save, and resets the default locale,
		// which the French configuration of the start test changes, so neither carries over into
		// later tests.
		new File("app.properties").delete();
		Locale.setDefault(Locale.ENGLISH);
	}

	@Test
	public void startLoadsTheConfigurationFileAndShowsTheMainWindow() throws Exception {
		// Sets language fr and a log file count of 4, and the command line then overrides a third
		// field; creating the application is expected to load both values and switch the default
		// locale to French.
		FileUtils.write(new File("app.properties"), "Global.language=fr\nGlobal.logFileMaxCount=4\n", false);
		AbstractApplication application = AbstractApplication.createTestApplication(new String[] { "--override-config", "Global.logVerbose", "true" });
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals(4, application.getConfiguration().getCategory(Configuration.GlobalConfiguration.class).logFileMaxCount);
		application.launch();
		// An empty task passed to invokeAndWait returns only after the event queue has handled the
		// events queued before it, so the window's visibility is checked after those events have
		// run.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(application.getMainWindow().isVisible());
		application.getMainWindow().dispose();
		// The log file can hold earlier runs, which is why the check below compares last
		// occurrences.
		String log = FileUtils.read(new File(application.getLog().getFilePath()));
		// logged at this start, after its arguments
		assertTrue(log.lastIndexOf("Current configuration:\nGlobal.databaseAccessRetryPeriodSeconds=30") > log.lastIndexOf("Starting application"));
	}

	@Test
	public void commandLineOptionsAreApplied() {
		// --define sets a system property, --override-config replaces one configuration field, and
		// --run-class takes a class name followed by the arguments that go to that class's main.
		AbstractApplication application = AbstractApplication.createTestApplication(new String[] { "--define", "test.defined", "yes",
				"--override-config", "Global.maximumStoredTrackingCount", "7", "--run-class", ApplicationTest.class.getName(), "a", "b" });
		// processArguments is expected to return false when --run-class has run a class.
		assertFalse(application.processArguments());
		assertEquals("yes", System.getProperty("test.defined"));
		assertEquals(7, application.getConfiguration().getCategory(Configuration.GlobalConfiguration.class).maximumStoredTrackingCount);
		// Only a and b reach main, because the class name is consumed by the option.
		assertEquals("[a, b]", java.util.Arrays.toString(runClassArguments.get(runClassArguments.size() - 1)));
	}

	@Test
	public void wrongCommandLinesGiveTheUsage() {
		// An option missing its value, an unknown option and --run-class without a class must each
		// raise a StandardError whose message holds the usage text.
		for (String[] args : new String[][] { { "--define", "k" }, { "--unknown" }, { "--run-class" } }) {
			try {
				AbstractApplication.createTestApplication(args).processArguments();
				fail();
			} catch (StandardError e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Expected: [--override-config <field_name> <field_value>]"));
			}
		}
		try {
			// A class that cannot be found is a different failure: an UnexpectedError whose
			// message names ClassNotFoundException.
			AbstractApplication.createTestApplication(new String[] { "--run-class", "no.Such" }).processArguments();
			fail();
		} catch (UnexpectedError e) {
			assertTrue(e.getMessage().contains("ClassNotFoundException"));
		}
	}

	@Test
	public void configurationSavedIsLoadedBack() throws Exception {
		AbstractApplication application = AbstractApplication.createTestApplication();
		Configuration.GlobalConfiguration global = application.getConfiguration().getCategory(Configuration.GlobalConfiguration.class);
		global.logFileMaxCount = 3;
		global.usageTrackingEnabled = true;
		// save writes app.properties in the working directory, and the order check expects
		// language to come before logFileMaxCount.
		application.getConfiguration().save();
		String saved = FileUtils.read(new File("app.properties"));
		assertTrue(saved, saved.indexOf("Global.language") < saved.indexOf("Global.logFileMaxCount"));
		// A second application reads the file written above, so the values come back from disk and
		// not from the first object.
		Configuration.GlobalConfiguration loaded = AbstractApplication.createTestApplication().getConfiguration().getCategory(Configuration.GlobalConfiguration.class);
		assertEquals(3, loaded.logFileMaxCount);
		assertTrue(loaded.usageTrackingEnabled);
	}

	@Test
	public void configurationFieldsConvertOrFail() throws Exception {
		Configuration configuration = AbstractApplication.createTestApplication().getConfiguration();
		// Field identifiers are the category name and the field name joined by a dot.
		assertTrue(configuration.getAllFieldIdentifiers().contains("Global.logFileMaxSizeBytes"));
		// The long field yields a Long, so the comparison is with 42L and not with the int 42.
		assertEquals(42L, Configuration.deserialize("42", configuration.getFieldFromIdentifier("Global.logFileMaxSizeBytes")));
		try {
			// Text that cannot convert to the int field must throw; any exception type is
			// accepted.
			Configuration.deserialize("many", configuration.getFieldFromIdentifier("Global.logFileMaxCount"));
			fail();
		} catch (Exception e) {
		}
		try {
			// An anonymous Properties subclass fills itself in an instance initializer. Loading
			// its unconvertible value must fail with an UnexpectedError that names the field
			// identifier.
			configuration.load(new java.util.Properties() {
				private static final long serialVersionUID = 1L;
				{
					setProperty("Global.trackingsDeliveryPeriodSeconds", "soon");
				}
			});
			fail();
		} catch (UnexpectedError e) {
			assertTrue(e.getMessage().contains("Global.trackingsDeliveryPeriodSeconds"));
		}
	}

	@Test
	public void errorsAreFormattedForTheUser() {
		ErrorManager errorManager = AbstractApplication.createTestApplication().getErrorManager();
		// Wrapped by getToRethrow, a StandardError formats as its bare message, while an
		// IllegalStateException gets a Serious Error prefix. Unwrapped, the IllegalStateException
		// formats as Illegal State Error followed by its message.
		assertEquals("Not here", errorManager.formatError(ErrorManager.getToRethrow(new StandardError("Not here"))));
		assertEquals("Illegal State Error: x", errorManager.formatError(new IllegalStateException("x")));
		assertEquals("Serious Error: Illegal State Error: x", errorManager.formatError(ErrorManager.getToRethrow(new IllegalStateException("x"))));
	}

	@Test
	public void errorDialogsAreChosenByKind() {
		List<String> shown = new ArrayList<>();
		// This anonymous subclass records each dialog call instead of opening a window, so the
		// test can check which dialog each kind of error selects and the text it would show.
		ErrorManager errorManager = new ErrorManager(AbstractApplication.createTestApplication()) {
			@Override
			public void showStandardErrorDialog(Throwable error) {
				shown.add("standard: " + formatError(error));
			}

			@Override
			public void showUnexpectedErrorDialog(Throwable error) {
				shown.add("unexpected: " + formatError(error));
			}
		};
		errorManager.displayError(new StandardError("Wrong value"));
		errorManager.displayError(new UnexpectedError("Bug"));
		assertEquals("[standard: Wrong value, unexpected: Serious Error: Bug]", shown.toString());
	}

	@Test
	public void unexpectedErrorDialogShowsTheErrorAndTheLastLogs() throws Exception {
		AbstractApplication application = AbstractApplication.createTestApplication();
		application.getLog().info("A line to find");
		// The dialog is built with no owner and disposed as soon as its text areas are collected,
		// before any assertion can fail.
		UnexpectedErrorDialog dialog = new UnexpectedErrorDialog(application, null, new Exception("Broken"));
		String texts = texts(dialog.getContentPane());
		dialog.dispose();
		assertTrue(texts.contains("Error: Broken"));
		String log = FileUtils.read(new File(application.getLog().getFilePath()));
		// substring needs a log of at least 100 characters; the dialog is expected to show the
		// start of the log after the Last logs heading.
		assertTrue(texts.contains("- Last logs:\n" + log.substring(0, 100)));
	}

	/**
	 * Collects the text of every JTextArea under the container, depth first, one line per area,
	 * and searches any other container recursively.
	 */
	private static String texts(Container container) {
		StringBuilder result = new StringBuilder();
		for (Component c : container.getComponents()) {
			if (c instanceof JTextArea) {
				result.append(((JTextArea) c).getText()).append('\n');
			} else if (c instanceof Container) {
				result.append(texts((Container) c));
			}
		}
		return result.toString();
	}

	@Test
	public void logErrorsGoToTheLogFile() throws Exception {
		AbstractApplication application = AbstractApplication.createTestApplication();
		application.getLog().error(new IllegalArgumentException("logged error"));
		String log = FileUtils.read(new File(application.getLog().getFilePath()));
		assertTrue(log.contains("ERROR java.lang.IllegalArgumentException: logged error"));
		// The stack trace is written as well, down to the frame of this test method.
		assertTrue(log.contains("at com.valvivan.application.ApplicationTest.logErrorsGoToTheLogFile"));
	}

	@Test
	public void trackingsAreDeliveredToTheUrl() throws Exception {
		List<String> received = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port on the loopback address. The handler decodes the
		// URL-encoded body, records it and answers 200, where -1 means no response body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				received.add(URLDecoder.decode(new String(FileUtils.readBinary(in), "UTF-8"), "UTF-8"));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = new URL("http", "127.0.0.1", server.getAddress().getPort(), "/track").toString();
			// Tracking is on, deliveries run every second and at most two trackings are stored, so
			// of the three events tracked the oldest, First, is expected to be dropped before
			// delivery.
			FileUtils.write(new File("app.properties"), "Global.usageTrackingEnabled=true\nGlobal.trackingsDeliveryPeriodSeconds=1\nGlobal.maximumStoredTrackingCount=2\n", false);
			AbstractAnalytics analytics = new AbstractAnalytics(AbstractApplication.createTestApplication()) {
				@Override
				public String getDeliveryUrl() {
					return url;
				}
			};
			analytics.track("First");
			analytics.track("Second", "details 2");
			analytics.track("Third");
			// Polls every 100 ms for up to 10 seconds for the first delivery.
			long end = System.currentTimeMillis() + 10000;
			while (received.isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// A single delivery must carry both kept events: Second with its details, and Third.
			assertEquals(1, received.size());
			String delivered = received.get(0);
			assertFalse(delivered.contains("event=First"));
			assertTrue(delivered.contains("event=Second&details=details 2"));
			assertTrue(delivered.contains("event=Third"));
			// what was kept since the last delivery is delivered at shut down
			analytics.track("Stop");
			// ensureIsShutDown is expected to deliver what is still stored before it returns, so
			// the second request holds Stop but not Third, which was already sent.
			analytics.ensureIsShutDown();
			assertEquals(2, received.size());
			assertTrue(received.get(1).contains("event=Stop"));
			assertFalse(received.get(1).contains("event=Third"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noUrlSendsNothingAndKeepsTrackingsSilent() {
		AbstractApplication application = AbstractApplication.createTestApplication();
		application.getConfiguration().getCategory(Configuration.GlobalConfiguration.class).usageTrackingEnabled = true;
		// With tracking enabled but no delivery URL, tracking even a null event must not throw.
		application.getAnalytics().track(null);
		assertNull(application.getAnalytics().getDeliveryUrl());
	}
}
