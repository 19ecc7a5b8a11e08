/*
 * Loads key/value build metadata from a resource that the subclass supplies during construction.
 * It then exposes the build number and version, with fallbacks when a key is absent.
 */
package com.valvivan.application;

import com.valvivan.application.error.UnexpectedError;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public abstract class AbstractBuildProperties {
	
	private Properties properties = new Properties();
	
	/** 
	 * @return the location of the build properties resource, or null if there is none.
	 */
	protected abstract URL getURL();
	
	public AbstractBuildProperties() {
		// getURL runs inside this constructor, before subclass fields are initialized. A read
		// failure becomes an UnexpectedError, and close failures are ignored.
		URL url = getURL();
		if (url != null) {
			InputStream stream = null;
			try {
				stream = url.openStream();
				properties.load(stream);
			} catch (Exception e) {
				throw new UnexpectedError("Failed to read build properties resource: " + e.toString(), e);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (Throwable t) {
					}
				}
			}
		}
	}
	
	public int getBuildNumber() {
		// Falls back to -1 when buildId is absent. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		return Integer.valueOf(properties.getProperty("buildId", "-1"));
	}
	
	public String getVersion() {
		return properties.getProperty("appVersion", "UNKNOWN");
	}
	
}
