package com.valvivan.application.service;

/**
 * Swaps the installed driver when the configuration changes, keeping the device's active state
 * across the swap. A null expected driver means no driver is wanted.
 */
public abstract class AbstractHotConfigurationManagement<T> {
	
	private T currentDriver;

	/**
	 * @return the name of the driver corresponding to the current configuration.
	 */
	protected abstract T getExpectedDriverName();

	/**
	 * @return true if both drivers are identical.
	 */
	protected abstract boolean sameDriver(T expectedDriverName, T currentDriver);

	protected abstract void installExpectedDriver();

	protected abstract void uninstallCurrentDriver();

	protected abstract boolean isDeviceActive();

	protected abstract void activateDevice();

	protected abstract void deactivateDevice();

	/**
	 * Synchronized so that concurrent calls cannot interleave the deactivate, uninstall, install
	 * and reactivate steps.
	 */
	public synchronized void manage() {
		T expectedDriver = getExpectedDriverName();
		if (expectedDriver != null && currentDriver != null && sameDriver(expectedDriver, currentDriver))
			// The currently wanted driver is already installed.
			return;

		// At this stage we must uninstall the current driver.
		boolean wasDriverActive = false; // The status of the device before uninstalling the device.
		if (currentDriver != null) {
			// Some driver is installed.

			// Backup the status of the device.
			wasDriverActive = isDeviceActive();
			if (wasDriverActive)
				// The device is active, deactivate it in order to allow the driver to be uninstalled.
				deactivateDevice();

			// Now that the device is deactivated, we can uninstall the driver.
			uninstallCurrentDriver();
		}

		// The current driver is now the driver we expect to have installed.
		currentDriver = expectedDriver;

		// With no expected driver, a device that was active stays deactivated.
		if (currentDriver != null) {
			// We expect to have an driver installed.

			installExpectedDriver();

			// Restore the state of the device.
			if (wasDriverActive)
				activateDevice();
		}
	}

}
