package com.valvivan.application.util;

import com.valvivan.application.Configuration;
import com.valvivan.application.error.UnexpectedError;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Miscellaneous helpers: threads, reflection, streams and windows.
 */
public class MiscUtils {

	private static final String FIELD_SEPARATOR = ";";
	private static final String FIELD_NAME_VALUE_SEPARATOR = "=";
	private static final char ESCAPE = '\\';

	public static String formatThreadName(Class<?> c, String name) {
		String className = c.isAnonymousClass() ? c.getName() : c.getSimpleName();
		return className + " - " + name;
	}

	/**
	 * Lets other threads run for a moment. An interruption is kept on the thread.
	 */
	public static void relieveCPU() {
		sleepSafely(1);
	}

	/**
	 * Returns early when the thread is interrupted, leaving its interrupt flag set.
	 */
	public static void sleepSafely(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void clearCurrentThreadInterruptedStatus() {
		Thread.interrupted();
	}

	public static Date now() {
		return new Date();
	}

	public static ExecutorService newExecutor(String threadName, int maximumThreadCount, boolean daemon) {
		ThreadFactory threadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread result = new Thread(r, threadName);
				result.setDaemon(daemon);
				return result;
			}
		};
		// 0 means no limit.
		if (maximumThreadCount <= 0) {
			return Executors.newCachedThreadPool(threadFactory);
		}
		return Executors.newFixedThreadPool(maximumThreadCount, threadFactory);
	}

	/**
	 * Runs the task on the executor, or on a thread of its own when the executor is null, and
	 * waits for it at most the given time; the task is interrupted when the time runs out.
	 * 
	 * @return false if the time ran out. What the task threw is thrown again.
	 */
	public static boolean runWithTimeout(Runnable runnable, int timeoutMilliseconds, ExecutorService executor) {
		ExecutorService ownExecutor = null;
		if (executor == null) {
			ownExecutor = newExecutor(formatThreadName(MiscUtils.class, "Timed Runner"), 1, true);
			executor = ownExecutor;
		}
		Future<?> future = executor.submit(runnable);
		try {
			future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
			return true;
		} catch (TimeoutException e) {
			future.cancel(true);
			return false;
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new UnexpectedError(e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new UnexpectedError(cause);
		} finally {
			if (ownExecutor != null) {
				ownExecutor.shutdown();
			}
		}
	}

	/**
	 * Copies the bytes of the stream into the output until one of the endings has been read or the
	 * stream ends. The reading runs on the executor and may take at most the given time: then
	 * onTimeout, when given, receives the pending reading (otherwise it is cancelled) and an
	 * IOException is thrown.
	 * 
	 * @return the index of the ending read, or -1 if the stream ended first.
	 */
	@SuppressWarnings("rawtypes")
	public static int readUntil(ExecutorService executor, InputStream in, ByteArrayOutputStream out, int timeoutMilliseconds, Listener<Future> onTimeout, byte[]... endings) throws IOException {
		Future<Integer> future = executor.submit(new Callable<Integer>() {
			@Override
			public Integer call() throws IOException {
				int tailLength = 0;
				for (byte[] ending : endings) {
					tailLength = Math.max(tailLength, ending.length);
				}
				// The last bytes read, enough to compare with the longest ending.
				byte[] tail = new byte[tailLength];
				int readCount = 0;
				int b;
				while (!Thread.currentThread().isInterrupted() && (b = in.read()) != -1) {
					out.write(b);
					readCount++;
					if (tailLength > 0) {
						System.arraycopy(tail, 1, tail, 0, tailLength - 1);
						tail[tailLength - 1] = (byte) b;
					}
					for (int i = 0; i < endings.length; i++) {
						if (endings[i].length > 0 && readCount >= endings[i].length && endsWith(tail, endings[i])) {
							return i;
						}
					}
				}
				return -1;
			}
		});
		try {
			return future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			if (onTimeout != null) {
				onTimeout.handle(future);
			} else {
				future.cancel(true);
			}
			throw new IOException("Reading timeout (" + timeoutMilliseconds + " ms)");
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.toString());
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getCause().toString(), e.getCause());
		}
	}

	private static boolean endsWith(byte[] bytes, byte[] ending) {
		int offset = bytes.length - ending.length;
		for (int i = 0; i < ending.length; i++) {
			if (bytes[offset + i] != ending[i]) {
				return false;
			}
		}
		return true;
	}

	public static String getPrintedStackTrace(Throwable t) {
		StringWriter result = new StringWriter();
		t.printStackTrace(new PrintWriter(result));
		return result.toString();
	}

	/**
	 * "NullPointerException" gives "Null Pointer Exception" and "IOException" gives "IO Exception".
	 */
	public static String identifierToCaption(String identifier) {
		String result = identifier.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replaceAll("([A-Z])([A-Z][a-z])", "$1 $2");
		if (result.length() > 0) {
			result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
		}
		return result;
	}

	public static <T> List<T> convertCollection(Collection<? extends T> collection) {
		return new ArrayList<T>(collection);
	}

	public static <K, V> K getFirstKeyFromValue(Map<K, V> map, V value) {
		for (Map.Entry<K, V> entry : map.entrySet()) {
			if (entry.getValue() == null ? value == null : entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * @return properties that are stored in the order of their keys.
	 */
	public static Properties getSortedProperties() {
		return new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Enumeration<Object> keys() {
				return Collections.enumeration(new TreeSet<Object>(super.keySet()));
			}

			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
				for (Map.Entry<Object, Object> entry : super.entrySet()) {
					sorted.put(entry.getKey(), entry.getValue());
				}
				return Collections.synchronizedSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted.entrySet()));
			}
		};
	}

	/**
	 * @return the value of the public field of the object, or of the static field when the object
	 *         is null.
	 */
	public static Object getFieldValue(Class<?> c, String fieldName, Object object) {
		try {
			return c.getField(fieldName).get(object);
		} catch (Exception e) {
			throw new UnexpectedError("Failed to get the value of the field '" + fieldName + "' of " + c.getName(), e);
		}
	}

	public static Object getFieldValue(Object object, String fieldName) {
		return getFieldValue(object.getClass(), fieldName, object);
	}

	public static void setFieldValue(Object object, String fieldName, Object value) {
		try {
			object.getClass().getField(fieldName).set(object, value);
		} catch (Exception e) {
			throw new UnexpectedError("Failed to set the value of the field '" + fieldName + "' of " + object.getClass().getName(), e);
		}
	}

	/**
	 * Writes the public fields of the object on one line: "a=1; b=x". Values are converted as
	 * {@link Configuration#serialize(Object)} does (a color gives "r,g,b"); a separator, an equal
	 * sign, a backslash or a line break inside a value is escaped with a backslash. Null values
	 * are left out.
	 */
	public static String saveFieldValuesLine(String[] fieldNames, Object object) {
		List<String> fields = new ArrayList<String>();
		for (String fieldName : fieldNames) {
			Object value = getFieldValue(object, fieldName);
			if (value != null) {
				fields.add(fieldName + FIELD_NAME_VALUE_SEPARATOR + escape(Configuration.serialize(value)));
			}
		}
		return TextUtils.stringJoin(fields, FIELD_SEPARATOR + " ");
	}

	/**
	 * Reads a line written by {@link #saveFieldValuesLine(String[], Object)} into the public fields
	 * of the object. Fields absent from the line or not listed keep their value.
	 */
	public static void loadFieldValuesLine(String line, String[] fieldNames, Object object) {
		List<String> names = Arrays.asList(fieldNames);
		for (String field : splitUnescaped(line, FIELD_SEPARATOR.charAt(0))) {
			if (field.trim().length() == 0) {
				continue;
			}
			List<String> nameAndValue = splitUnescaped(field, FIELD_NAME_VALUE_SEPARATOR.charAt(0));
			if (nameAndValue.size() != 2) {
				throw new UnexpectedError("Invalid field value: '" + field + "'");
			}
			String fieldName = nameAndValue.get(0).trim();
			if (!names.contains(fieldName)) {
				continue;
			}
			try {
				Field f = object.getClass().getField(fieldName);
				f.set(object, Configuration.deserialize(unescape(nameAndValue.get(1)), f));
			} catch (Exception e) {
				throw new UnexpectedError("Failed to load the field '" + fieldName + "' from: '" + field + "'", e);
			}
		}
	}

	private static String escape(String s) {
		StringBuilder result = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '\n') {
				result.append(ESCAPE).append('n');
			} else if (c == '\r') {
				result.append(ESCAPE).append('r');
			} else {
				if (c == ESCAPE || c == FIELD_SEPARATOR.charAt(0) || c == FIELD_NAME_VALUE_SEPARATOR.charAt(0)) {
					result.append(ESCAPE);
				}
				result.append(c);
			}
		}
		return result.toString();
	}

	private static String unescape(String s) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ESCAPE && i + 1 < s.length()) {
				c = s.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 'r') {
					c = '\r';
				}
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Splits where the separator is not escaped, keeping the escapes in the parts.
	 */
	private static List<String> splitUnescaped(String s, char separator) {
		List<String> result = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ESCAPE && i + 1 < s.length()) {
				part.append(c).append(s.charAt(++i));
			} else if (c == separator) {
				result.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		result.add(part.toString());
		return result;
	}

	public static String toHTML(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Makes the background visible whatever the look and feel, buttons included.
	 */
	public static void setCrossLookAndFeelBackground(JComponent component, Color color) {
		component.setBackground(color);
		component.setOpaque(true);
		if (component instanceof AbstractButton) {
			((AbstractButton) component).setContentAreaFilled(false);
		}
	}

	public static int getStandardCharacterWidth(JComponent component) {
		return component.getFontMetrics(component.getFont()).charWidth('m');
	}

	public static JPanel flowInLayout(Component component, int gap) {
		JPanel result = new JPanel(new FlowLayout(FlowLayout.CENTER, gap, gap));
		result.add(component);
		return result;
	}

	public static Window getCurrentWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	public static Window getWindowAncestorOrSelf(Component component) {
		if (component instanceof Window) {
			return (Window) component;
		}
		return SwingUtilities.getWindowAncestor(component);
	}

	public static Rectangle getWindowMaximumBounds() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	/**
	 * @return two thirds of the screen's usable area, centred in it.
	 */
	public static Rectangle getWindowAverageBounds() {
		Rectangle maximumBounds = getWindowMaximumBounds();
		int width = maximumBounds.width * 2 / 3;
		int height = maximumBounds.height * 2 / 3;
		return new Rectangle(maximumBounds.x + (maximumBounds.width - width) / 2, maximumBounds.y + (maximumBounds.height - height) / 2, width, height);
	}

	public static void showBusyCursor(Window window, boolean busy) {
		if (window != null) {
			window.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
		}
	}

	/**
	 * A message dialog whose text scrolls when it is too long for the screen.
	 */
	public static void showLargeMessageDialog(Component parent, String title, Image iconImage, String text, int messageType) {
		JTextArea textArea = new JTextArea(text);
		textArea.setEditable(false);
		textArea.setOpaque(false);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setBorder(null);
		Dimension size = textArea.getPreferredSize();
		Rectangle averageBounds = getWindowAverageBounds();
		size.width = Math.min(size.width + 20, averageBounds.width);
		size.height = Math.min(size.height + 20, averageBounds.height);
		scrollPane.setPreferredSize(size);
		JOptionPane optionPane = new JOptionPane(scrollPane, messageType);
		JDialog dialog = optionPane.createDialog(parent, title);
		dialog.setIconImage(iconImage);
		dialog.setResizable(true);
		dialog.setVisible(true);
		dialog.dispose();
	}
}
