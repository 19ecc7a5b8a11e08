/*
 * Collects usage events as URL-encoded lines and posts them in batches to a URL chosen by the
 * subclass. track reads the Global configuration, starts the delivery schedule lazily through
 * ensureIsInitialized, and appends a line to the shared trackings list, trimmed to the configured
 * maximum. A single daemon thread calls deliver at a fixed delay: it copies the list, posts the
 * copy, and removes the sent lines only after a 2xx answer, so a failed batch is sent again later.
 * Every access to trackings is synchronized on the list itself.
 */
package com.valvivan.application;

import com.valvivan.application.util.AbstractLazilyInitialized;
import com.valvivan.application.util.MiscUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Usage tracking. When the Global configuration enables it, each tracking is kept and the kept
 * trackings are periodically posted to the delivery URL, then dropped once delivered.
 */
public abstract class AbstractAnalytics extends AbstractLazilyInitialized {

	private AbstractApplication application;
	/**
	 * Oldest first; shared by callers of track and the delivery thread, hence the locking on it.
	 */
	private LinkedList<String> trackings = new LinkedList<String>();
	private ScheduledExecutorService deliveryExecutor;

	public AbstractAnalytics(AbstractApplication application) {
		this.application = application;
	}

	/**
	 * @return where the trackings are posted, or null to send nothing.
	 */
	public abstract String getDeliveryUrl();

	private Configuration.GlobalConfiguration getGlobalConfiguration() {
		return application.getConfiguration().getCategory(Configuration.GlobalConfiguration.class);
	}

	public void track(String event) {
		track(event, null);
	}

	/**
	 * Never throws: a failure is only logged.
	 */
	public void track(String event, String details) {
		try {
			if (!getGlobalConfiguration().usageTrackingEnabled) {
				return;
			}
			ensureIsInitialized();
			// Each value is encoded so that an '&' or '=' in an event or its details cannot split
			// the line; null details become an empty value.
			String tracking = "time=" + encode(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()))
					+ "&event=" + encode(event) + "&details=" + encode(details == null ? "" : details);
			synchronized (trackings) {
				trackings.add(tracking);
				// Oldest lines are dropped first: with a maximum of 3 and 4 kept, the first one
				// added goes.
				while (trackings.size() > getGlobalConfiguration().maximumStoredTrackingCount) {
					trackings.removeFirst();
				}
			}
		} catch (Throwable t) {
			try {
				application.getLog().error(t);
			} catch (Throwable ignored) {
			}
		}
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Override
	protected boolean initialize() {
		int periodSeconds = getGlobalConfiguration().trackingsDeliveryPeriodSeconds;
		deliveryExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread result = new Thread(r, MiscUtils.formatThreadName(AbstractAnalytics.class, "Delivery"));
			result.setDaemon(true);
			return result;
		});
		// The delay counts from the end of each delivery, so a slow post never overlaps the next
		// one; the first delivery waits a full period.
		deliveryExecutor.scheduleWithFixedDelay(this::deliver, periodSeconds, periodSeconds, TimeUnit.SECONDS);
		return true;
	}

	@Override
	protected boolean shutDown() {
		deliveryExecutor.shutdownNow();
		// Runs on the calling thread once the schedule is stopped, as a last attempt to send what
		// is still kept.
		deliver();
		return true;
	}

	/**
	 * Posts the kept trackings, one a line, and drops those delivered.
	 */
	protected void deliver() {
		try {
			String url = getDeliveryUrl();
			if (url == null) {
				return;
			}
			List<String> toDeliver;
			synchronized (trackings) {
				// Copied under the lock so track can keep adding while the slow HTTP post runs.
				toDeliver = new ArrayList<String>(trackings);
			}
			if (toDeliver.isEmpty()) {
				return;
			}
			int timeout = getGlobalConfiguration().trackingDeliveryTimeoutMilliseconds;
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(String.join("\n", toDeliver).getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			connection.disconnect();
			// Any 2xx status, such as 200 or 204, counts as accepted; 302 or 500 keep the lines
			// for the next attempt.
			if (status / 100 != 2) {
				throw new Exception("Trackings delivery refused by '" + url + "': HTTP status " + status);
			}
			synchronized (trackings) {
				trackings.removeAll(toDeliver);
			}
		} catch (Throwable t) {
			application.getLog().error(t);
		}
	}

}
