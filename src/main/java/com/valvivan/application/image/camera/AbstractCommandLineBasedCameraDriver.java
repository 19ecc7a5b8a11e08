/*
 * Implements the driver contract by running external command-line programs: subclasses supply a
 * CameraControlInterface for each action and this class runs them and adapts their images. Set-up
 * checks the configured device name against the listed devices and remembers it. Live view runs
 * asynchronously: startCapture launches it and waits for the process to start, stopCapture raises
 * a volatile flag exposed to the command through an Accessor, and doWaitForCompleteInterruption
 * waits for the end and clears the process, so they must be called in that order. Processes marked
 * synchronized run one at a time per driver.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.Accessor;
import com.valvivan.application.util.CommandLineInterface;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.Listener;
import com.valvivan.application.util.MiscUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractCommandLineBasedCameraDriver extends AbstractCameraDriver {

	protected CameraControlInterface<Void> liveViewProcess;
	/**
	 * Volatile because stopCapture writes it while the live view command reads it through the
	 * Accessor, possibly on another thread.
	 */
	protected volatile boolean liveViewInterruptionRequested;
	protected CameraControlInterface<?> synchronizedProcess;
	/**
	 * Synchronized list because each process adds and removes itself from its own orchestration
	 * thread.
	 */
	protected List<CameraControlInterface<?>> nonSynchronizedProcesses = Collections.synchronizedList(new ArrayList<CameraControlInterface<?>>());
	protected String lastSetUpDeviceLocalName;

	protected abstract String cleanLogs(String outputLogs);

	protected abstract CameraControlInterface<Void> getCompatibilityCheckingCommandInterface();

	protected abstract CameraControlInterface<List<String>> getDeviceListingCommandInterface();

	protected abstract CommandLineInterface<List<FrameFormat>> getPhotoFormatListingCommandInterface(String deviceLocalName);

	protected abstract CommandLineInterface<List<FrameFormat>> getVideoFormatListingCommandInterface(String deviceLocalName);

	protected abstract CameraControlInterface<BufferedImage> getShootingCommandInterface(String deviceLocalName, FrameFormat format);

	protected abstract CameraControlInterface<Void> getLiveViewCommandInterface(String deviceLocalName, FrameFormat format,
			Listener<BufferedImage> imageListener, Accessor<Boolean> interruptionRequested);

	protected abstract boolean isErrorDiagnosticEnabled();

	protected String getLastSetUpDeviceLocalName() {
		return lastSetUpDeviceLocalName;
	}

	public AbstractCommandLineBasedCameraDriver(Camera camera) {
		super(camera);
	}

	/**
	 * Does nothing for an inactive driver; otherwise runs the checking command synchronously.
	 */
	public void checkCompatibility() {
		if (!isActive()) {
			return;
		}
		if (camera.isVerbose()) {
			camera.logInfo("Checking digital camera support");
		}
		getCompatibilityCheckingCommandInterface().execute();
	}

	public abstract boolean isActive();

	public abstract void setActive(boolean active);

	/**
	 * Matches the exact name via contains; on failure lastSetUpDeviceLocalName keeps the value of
	 * the previous successful set-up.
	 */
	@Override
	public void doSetUp() throws Exception {
		List<String> connectedDevices = listDeviceLocalNamesWhileCameraNotInitialized();
		String configuredDeviceLocalName = camera.getLocalDeviceName();
		if (!connectedDevices.contains(configuredDeviceLocalName)) {
			throw new StandardError("Camera device not found: '" + configuredDeviceLocalName + "'");
		}
		lastSetUpDeviceLocalName = configuredDeviceLocalName;
	}

	@Override
	public void doCleanUp() throws Exception {
	}

	/**
	 * An inactive driver returns an empty list without launching any program; otherwise the
	 * compatibility check runs before every listing.
	 */
	@Override
	public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
		if (!isActive()) {
			return Collections.emptyList();
		}
		checkCompatibility();
		return getDeviceListingCommandInterface().execute();
	}

	/**
	 * Uses the camera's current device name, not lastSetUpDeviceLocalName.
	 */
	@Override
	public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
		return getVideoFormatListingCommandInterface(camera.getLocalDeviceName()).execute();
	}

	@Override
	public List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive() {
		return getPhotoFormatListingCommandInterface(camera.getLocalDeviceName()).execute();
	}

	@Override
	public FrameFormat getDefaultPhotoFormat() {
		return ImageUtils.getBiggestAvailablePhotoFormat(camera);
	}

	/**
	 * These drivers shoot only while not active, so doShootWhileCameraActive below always throws.
	 */
	@Override
	public boolean canShootWhileCameraActive() {
		return false;
	}

	@Override
	public BufferedImage doShootWhileCameraActive() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Translating by the width and then scaling x by a negative factor mirrors the image
	 * horizontally and stretches it without keeping the aspect ratio. For example, a 1280x720
	 * frame into 640x480 gives xScale -0.5 and yScale about 0.667: device x 0 lands at x 640 and
	 * device x 1280 at x 0. The correction op is applied during the same draw.
	 */
	protected BufferedImage correctDeviceImage(BufferedImage deviceImage, FrameFormat targetFormat) {
		BufferedImage result = new BufferedImage(targetFormat.getWidth(), targetFormat.getHeight(),
				ImageUtils.getAdaptedBufferedImageType());
		Graphics2D g2d = result.createGraphics();
		g2d.translate(result.getWidth(), 0);
		double xScale = -result.getWidth() / (double) deviceImage.getWidth();
		double yScale = (double) result.getHeight() / deviceImage.getHeight();
		g2d.scale(xScale, yScale);
		g2d.drawImage(deviceImage, getDeviceImageCorrectionOp(deviceImage), 0, 0);
		g2d.dispose();
		return result;
	}

	@Override
	public BufferedImage doShootWhileCameraInitializedAndNotActive() {
		// The shot is stretched to the photo format it was requested in.
		BufferedImage result = getShootingCommandInterface(camera.getLocalDeviceName(), camera.getPhotoFormat()).execute();
		return correctDeviceImage(result, camera.getPhotoFormat());
	}

	@Override
	public void startCapture() {
		// Reset before launching so a flag left by a previous stop does not end the new session at
		// once.
		this.liveViewInterruptionRequested = false;
		Listener<BufferedImage> deviceImageListener = new Listener<BufferedImage>() {

			@Override
			public void handle(BufferedImage newImage) {
				// Each frame is stretched to the video format and corrected before the camera
				// receives it.
				BufferedImage adaptedImage = correctDeviceImage(newImage, camera.getVideoFormat());
				camera.handleNewImageFromDevice(adaptedImage);
			}
		};
		Accessor<Boolean> interruptionRequested = new Accessor<Boolean>() {
			@Override
			public Boolean get() {
				return liveViewInterruptionRequested;
			}
		};

		liveViewProcess = getLiveViewCommandInterface(camera.getLocalDeviceName(), camera.getVideoFormat(), deviceImageListener,
				interruptionRequested);
		liveViewProcess.executeAsynchronously();
		// Returns only once the external process has been launched, so stopCapture can query its
		// state, or once the execution has ended, so a failed launch throws its error.
		while (liveViewProcess.isExecuting() && ((liveViewProcess.getCommandExecutor() == null) || (liveViewProcess.getCommandExecutor().getLaunchedProcess() == null))) {
			MiscUtils.relieveCPU();
		}
		if (liveViewProcess.getExecutionError() != null) {
			throw ErrorManager.getToRethrow(liveViewProcess.getExecutionError());
		}
	}

	@Override
	public void stopCapture() {
		// Needs liveViewProcess set by startCapture and not yet cleared; if the process already
		// ended on its own, this throws instead of setting the flag.
		if (!liveViewProcess.isExecuting()) {
			throw new StandardError("The live view was abnormally interrupted");
		}
		// Only requests the end; doWaitForCompleteInterruption observes it.
		liveViewInterruptionRequested = true;
	}

	@Override
	public void doWaitForCompleteInterruption() {
		// If waiting fails, a forced interruption is requested before wrapping the error; the
		// finally clears the process in every case, so a new startCapture is needed before
		// stopping again.
		try {
			liveViewProcess.waitForExecutionEnd();
		} catch (Throwable t) {
			liveViewProcess.requestExecutionInterruption();
			throw new StandardError("Failed to trigger the live view interruption normally: " + t.toString(), t);
		} finally {
			liveViewProcess = null;
		}
	}

	/**
	 * Inner class so it can read the driver's camera and process registry; it runs with working
	 * directory "." and the camera's freeze timeout as its reading timeout.
	 */
	public abstract class CameraControlInterface<TT> extends CommandLineInterface<TT> {

		/**
		 * When set, communicate returns right after doCommunicate without waiting for the process
		 * to exit.
		 */
		private boolean processKilledAfterCommunication;
		private boolean processSynchronized;

		public CameraControlInterface(File executableFile) {
			super(new File("."), executableFile, "");
			setSafeReadingTimeoutMilliseconds(camera.getFreezeTimeoutMilliSeconds());
			setDiagnosticDataCollectionEnabled(false);
		}

		protected abstract TT doCommunicate(Process process);

		@Override
		protected final TT communicate(Process process) {
			try {
				TT result = doCommunicate(process);
				if (!isProcessKilledAfterCommunication()) {
					waitSafelyFor(process, camera.getFreezeTimeoutMilliSeconds());
				}
				return result;
			} catch (Throwable t) {
				if (isErrorDiagnosticEnabled()) {
					logErrorDiagnosticData(t);
				}
				throw ErrorManager.getToRethrow(t);
			}
		}

		protected boolean isProcessKilledAfterCommunication() {
			return processKilledAfterCommunication;
		}

		public void setProcessKilledAfterCommunication(boolean processKilledAfterCommunication) {
			this.processKilledAfterCommunication = processKilledAfterCommunication;
		}

		protected boolean isProcessSynchronized() {
			return processSynchronized;
		}

		public void setProcessSynchronized(boolean processSynchronized) {
			this.processSynchronized = processSynchronized;
		}

		@Override
		protected Thread createOrchestrationThread() {
			Thread result = super.createOrchestrationThread();
			// The priority comes from the camera's thread priority setting, resolved against
			// Thread by MiscUtils.getFieldValue and cast to Integer.
			result.setPriority((Integer) MiscUtils.getFieldValue(Thread.class, camera.getThreadPriority(), null));
			return result;
		}

		@Override
		protected Thread createSafeReadingThread(Runnable runnable) {
			Thread result = super.createSafeReadingThread(runnable);
			// Daemon, so a reader blocked on the process's stream does not keep the JVM alive.
			result.setDaemon(true);
			result.setPriority((Integer) MiscUtils.getFieldValue(Thread.class, camera.getThreadPriority(), null));
			return result;
		}

		/**
		 * If collecting the context fails, the original stack trace is still logged, followed by
		 * the secondary failure.
		 */
		protected void logErrorDiagnosticData(Throwable t) {
			try {
				camera.logError(
						MiscUtils.getPrintedStackTrace(t) + "\nContext:\n" + collectAvailableDiagnosticData());
			} catch (Throwable t2) {
				camera.logError(MiscUtils.getPrintedStackTrace(t));
				camera.logError("Failed to log diagnostic data: " + t2);
			}
		}

		@Override
		protected void orchestrate() {
			// Unsynchronized processes may overlap; each is listed only while orchestration runs,
			// and the finally removes it even on failure.
			if (!isProcessSynchronized()) {
				nonSynchronizedProcesses.add(this);
				try {
					super.orchestrate();
				} finally {
					nonSynchronizedProcesses.remove(this);
				}
			} else {
				// The check and the registration are one step, so two processes cannot both pass.
				synchronized (AbstractCommandLineBasedCameraDriver.this) {
					// A second synchronized process fails at once, naming both commands, instead
					// of waiting.
					if (synchronizedProcess != null) {
						throw new UnexpectedError("Cannot run camera control process <" + getCommandOptions()
								+ ">. A camera control process was found already running: <"
								+ synchronizedProcess.getCommandOptions() + ">");
					}
					synchronizedProcess = this;
				}
				try {
					super.orchestrate();
				} finally {
					// Reset in the finally, outside the lock, even when orchestration throws; a
					// rejected process never reaches this, so the running one stays registered.
					synchronizedProcess = null;
				}
			}
		}

		/**
		 * Delegates so all of a driver's processes share its single log-cleaning rule.
		 */
		@Override
		protected String cleanLogs(String outputLogs) {
			return AbstractCommandLineBasedCameraDriver.this.cleanLogs(outputLogs);
		}

		@Override
		public String toString() {
			return "CameraControlProcess [" + getCommandOptions() + "]";
		}

	}
}
