/*
 * Runs an OpenIMAJ webcam by funnelling every device call through one static single-threaded
 * module, so listing, opening, grabbing and closing never run at the same time across driver
 * instances. Requests are plain strings, and the module reads and writes the fields of whichever
 * driver was last given to setCurrentDriver, so setup and listing set it before asking for
 * anything. Opening a capture starts a daemon thread that keeps queueing frame-grab requests, and
 * each grabbed frame is corrected and handed to the camera.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.error.ErrorManager;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.AbstractSingleThreadModule;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MiscUtils;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openimaj.image.ImageUtilities;
import org.openimaj.image.MBFImage;
import org.openimaj.video.capture.Device;
import org.openimaj.video.capture.VideoCapture;

public class OpenIMAJDriver extends WebcamDriver {

	private static final int THREAD_PRIORITY = Thread.NORM_PRIORITY;

	private static class SingleThreadedDeviceAccess extends AbstractSingleThreadModule<String> {

		public SingleThreadedDeviceAccess() {
			super(THREAD_PRIORITY);
		}

		private OpenIMAJDriver currentDriver;
		private String DEVICE_LIST_UPDATE_REQUEST = "DEVICE_LIST_UPDATE_REQUEST";
		private String VIDEO_CAPTURE_CREATION_REQUEST = "VIDEO_CAPTURE_CREATION_REQUEST";
		private String VIDEO_CAPTURE_DESTRUCTION_REQUEST = "VIDEO_CAPTURE_DESTRUCTION_REQUEST";
		private String VIDEO_CAPTURE_TERMINATION_WAIT_REQUEST = "VIDEO_CAPTURE_TERMINATION_WAIT_REQUEST";
		private String FRAME_GRAB_REQUEST = "FRAME_GRAB_REQUEST";

		private Thread frameGrabbingRequestor;

		private boolean videoCaptureOpen = false;

		public void setCurrentDriver(OpenIMAJDriver currentDriver) {
			this.currentDriver = currentDriver;
		}

		@Override
		protected void executeFunction(String request) throws Throwable {
			if (request.equals(DEVICE_LIST_UPDATE_REQUEST)) {
				try {
					currentDriver.videoDeviceList = VideoCapture.getVideoDevices();
				} catch (Throwable t) {
					// The list is reset to empty before rethrowing, so a failed scan leaves no
					// previous device list behind.
					currentDriver.videoDeviceList = Collections.emptyList();
					throw t;
				}
			} else if (request.equals(VIDEO_CAPTURE_CREATION_REQUEST)) {
				// The size comes from captureRequestFormat because a request is only a string and
				// cannot carry the format.
				currentDriver.videoCapture = new VideoCapture(
						captureRequestFormat.getWidth(), captureRequestFormat.getHeight(), currentDriver.device);

				videoCaptureOpen = true;

				// Queues one grab request at a time until interrupted; a grab failure arrives as
				// InvocationTargetException, is passed to the camera, and the loop continues.
				frameGrabbingRequestor = new Thread(MiscUtils.formatThreadName(OpenIMAJDriver.class, "Frame Grabbing Requestor")) {

					@Override
					public void run() {
						while (!isInterrupted()) {
							try {
								callFunction(FRAME_GRAB_REQUEST);
							} catch (InvocationTargetException e) {
								currentDriver.camera.handleRunErrorAndStop(e.getTargetException());
							}
						}
					}
				};
				frameGrabbingRequestor.setDaemon(true);
				frameGrabbingRequestor.setPriority(THREAD_PRIORITY);
				frameGrabbingRequestor.start();

			} else if (request.equals(VIDEO_CAPTURE_DESTRUCTION_REQUEST)) {
				// Clearing the flag first makes any grab request still queued return without
				// touching the capture being closed.
				videoCaptureOpen = false;
				frameGrabbingRequestor.interrupt();

				currentDriver.videoCapture.stopCapture();

				currentDriver.videoCapture.close();
			} else if (request.equals(VIDEO_CAPTURE_TERMINATION_WAIT_REQUEST)) {

				// Waits until the requestor thread has died, so no new grab is queued once the
				// capture below is closed.
				while (frameGrabbingRequestor.isAlive()) {
					frameGrabbingRequestor.interrupt();
					MiscUtils.relieveCPU();
				}

				videoCaptureOpen = false;
				frameGrabbingRequestor.interrupt();

				currentDriver.videoCapture.stopCapture();

				currentDriver.videoCapture.close();
			} else if (request.equals(FRAME_GRAB_REQUEST)) {

				if (videoCaptureOpen) {

					MBFImage frame;
					try {
						// a failed frame grab is retried once
						try {
							frame = currentDriver.videoCapture.getNextFrame();
						} catch (Throwable t) {
							frame = currentDriver.videoCapture.getNextFrame();
						}
						BufferedImage image = ImageUtils.adapt(ImageUtilities.createBufferedImageForDisplay(frame));
						image = currentDriver.correctDeviceImage(image);
						currentDriver.camera.handleNewImageFromDevice(image);
					} catch (Throwable t) {
						final Throwable finalError;
						// A timeout is reworded as a StandardError hinting at an invalid
						// resolution; any other failure is rethrown unchanged.
						if (t.toString().contains("Timed out waiting for next frame")) {
							finalError = new StandardError(t.getMessage() + " \n(This issue may be caused by an invalid resolution)");
						} else {
							finalError = t;
						}
						ErrorManager.rethrow(finalError);
					}

				}
			} else {
				throw new UnexpectedError();
			}
		}

		/**
		 * Each of these methods blocks until the module thread has run its request and wraps a
		 * failure in UnexpectedError.
		 */
		public void updateVideoDeviceList() {
			try {
				callFunction(DEVICE_LIST_UPDATE_REQUEST);
			} catch (InvocationTargetException e) {
				throw new UnexpectedError(e.getTargetException());
			}
		}

		public void createVideoCapture(FrameFormat format) {
			try {
				// Set before queueing because the creation branch reads it later on the module
				// thread.
				captureRequestFormat = format;
				callFunction(VIDEO_CAPTURE_CREATION_REQUEST);
			} catch (InvocationTargetException e) {
				throw new UnexpectedError(e.getTargetException());
			}
		}

		public void destroyVideoCapture() {
			try {
				callFunction(VIDEO_CAPTURE_DESTRUCTION_REQUEST);
			} catch (InvocationTargetException e) {
				throw new UnexpectedError(e.getTargetException());
			}
		}

		public void waitForVideoCaptureTermination() {
			try {
				callFunction(VIDEO_CAPTURE_TERMINATION_WAIT_REQUEST);
			} catch (InvocationTargetException e) {
				throw new UnexpectedError(e.getTargetException());
			}
		}

		private FrameFormat captureRequestFormat;

	}

	/**
	 * Shared by every OpenIMAJDriver instance; the current driver pointer decides whose fields a
	 * request touches.
	 */
	private static final SingleThreadedDeviceAccess SINGLE_THREADED_DEVICE_ACCESS = new SingleThreadedDeviceAccess();

	private Device device;
	private VideoCapture videoCapture;
	private List<FrameFormat> deviceSupportedFormats = new ArrayList<>();
	private List<Device> videoDeviceList;
	protected boolean verbose = false;

	public OpenIMAJDriver(Camera camera) {
		super(camera);
	}

	@Override
	public void doSetUp() throws Exception {
		withoutFreezing(new Runnable() {
			@Override
			public void run() {
				if (verbose) {
					camera.logInfo("Initializing " + OpenIMAJDriver.this);
				}

				SINGLE_THREADED_DEVICE_ACCESS.setCurrentDriver(OpenIMAJDriver.this);
				SINGLE_THREADED_DEVICE_ACCESS.updateVideoDeviceList();
				// A device matches when its name equals the camera's local device name; with
				// duplicate names the last wins, and no match raises StandardError.
				for (Device candidateDevice : videoDeviceList) {
					if (verbose) {
						camera.logInfo("Found camera device: '" + candidateDevice.getNameStr() + "'");
					}

					if (camera.getLocalDeviceName().equals(candidateDevice.getNameStr())) {
						device = candidateDevice;
					}
				}
				if (device == null) {
					throw new StandardError("Camera device not found: '" + camera.getDeviceFullName() + "'");

				}

				updateDeviceSupportedFormats();
			}
		});
	}

	private void updateDeviceSupportedFormats() {
		// Supported formats are not read from the device here.
		deviceSupportedFormats = FrameFormat.COMMON;
	}

	@Override
	public void startCapture(final FrameFormat format) {
		if (verbose) {
			camera.logInfo("Starting " + this + " capture");
		}
		withoutFreezing(new Runnable() {
			@Override
			public void run() {

				try {
					SINGLE_THREADED_DEVICE_ACCESS.createVideoCapture(format);
				} catch (Exception e) {
					throw new StandardError("Camera video capture startup error: " + e.toString(), e);
				}
			}

		});

	}

	@Override
	public void stopCapture() {
		if (verbose) {
			camera.logInfo("Stopping " + this + " capture");
		}
		withoutFreezing(new Runnable() {
			@Override
			public void run() {
				SINGLE_THREADED_DEVICE_ACCESS.destroyVideoCapture();
			}
		});
	}

	@Override
	public void doWaitForCompleteInterruption() {
		// Blocks until the module thread has stopped the frame requestor and closed the capture.
		SINGLE_THREADED_DEVICE_ACCESS.waitForVideoCaptureTermination();
	}

	@Override
	public void doCleanUp() throws Exception {
		if (verbose) {
			camera.logInfo("Finalizing " + this);
		}
		device = null;
		deviceSupportedFormats = null;
		videoCapture = null;
		// Detaches the shared module so later requests cannot write into this finished driver.
		SINGLE_THREADED_DEVICE_ACCESS.setCurrentDriver(null);
	}

	@Override
	public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
		if (verbose) {
			camera.logInfo("Listing devices of " + this);
		}
		// Set only for this scan and reset in finally, so the shared module does not keep pointing
		// at a driver that was never set up.
		SINGLE_THREADED_DEVICE_ACCESS.setCurrentDriver(this);
		try {
			SINGLE_THREADED_DEVICE_ACCESS.updateVideoDeviceList();

			List<String> result = new ArrayList<>();
			for (Device candidateDevice : videoDeviceList) {
				result.add(candidateDevice.getNameStr());
			}
			return result;
		} finally {
			SINGLE_THREADED_DEVICE_ACCESS.setCurrentDriver(null);
		}
	}

	@Override
	public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
		// Empty before doSetUp has run and null after doCleanUp.
		return deviceSupportedFormats;
	}

}
