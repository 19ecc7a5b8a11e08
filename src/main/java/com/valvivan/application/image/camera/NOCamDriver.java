/*
 * Simulates a webcam for the camera framework. Setup accepts only the test-pattern device, and the
 * format list is FrameFormat.COMMON. startCapture runs a daemon thread that draws each frame with
 * computeFrame and hands it to the camera. stopCapture interrupts that thread and waits for it to
 * end. frameCount is kept between captures, so the disc continues from where it stopped.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.util.MiscUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

/**
 * A camera without hardware: its single device computes its frames, a test pattern with a moving
 * disc, and delivers them at about {@link Camera#IDEAL_FPS} frames a second.
 */
public class NOCamDriver extends WebcamDriver {

	public static final String DEVICE_NAME = "Test Pattern";

	private static final Color[] BAR_COLORS = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE };

	private Thread frameProducer;
	private long frameCount = 0;

	public NOCamDriver(Camera camera) {
		super(camera);
	}

	@Override
	public String getName() {
		return "NOCam";
	}

	@Override
	public List<String> listDeviceLocalNamesWhileCameraNotInitialized() {
		return Collections.singletonList(DEVICE_NAME);
	}

	@Override
	public void doSetUp() throws Exception {
		// Any other selected device name is reported to the user as not found.
		if (!DEVICE_NAME.equals(camera.getLocalDeviceName())) {
			throw new StandardError("Camera device not found: '" + camera.getDeviceFullName() + "'");
		}
	}

	@Override
	public void doCleanUp() throws Exception {
	}

	@Override
	public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
		return FrameFormat.COMMON;
	}

	@Override
	protected synchronized void startCapture(final FrameFormat format) {
		frameProducer = new Thread(MiscUtils.formatThreadName(NOCamDriver.class, "Frame Producer")) {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						camera.handleNewImageFromDevice(correctDeviceImage(computeFrame(format)));
						// The wait is 1000 / IDEAL_FPS ms rounded down, and drawing time adds to
						// it.
						MiscUtils.sleepSafely(1000 / Camera.IDEAL_FPS);
					}
				} catch (Throwable t) {
					// A failure stops the camera through its error handling instead of ending the
					// thread silently.
					camera.handleRunErrorAndStop(t);
				}
			}
		};
		frameProducer.setDaemon(true);
		frameProducer.start();
	}

	@Override
	public synchronized void stopCapture() {
		if (frameProducer == null) {
			return;
		}
		frameProducer.interrupt();
		doWaitForCompleteInterruption();
	}

	@Override
	public void doWaitForCompleteInterruption() {
		// Read once into a local, because the field is cleared at the end.
		Thread thread = frameProducer;
		if (thread == null) {
			return;
		}
		// The interrupt is repeated until the thread has truly ended, and only then is the field
		// cleared, so a later stopCapture returns at once.
		while (thread.isAlive()) {
			thread.interrupt();
			MiscUtils.relieveCPU();
		}
		frameProducer = null;
	}

	/**
	 * Vertical colour bars with a disc crossing them, one step further at each frame.
	 */
	protected BufferedImage computeFrame(FrameFormat format) {
		BufferedImage result = new BufferedImage(format.width, format.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		for (int i = 0; i < BAR_COLORS.length; i++) {
			g.setColor(BAR_COLORS[i]);
			// Integer bounds make the bars tile the width exactly: at 640 pixels bar 0 spans 0 to
			// 91 and the last bar ends at 640.
			int x = i * format.width / BAR_COLORS.length;
			g.fillRect(x, 0, (i + 1) * format.width / BAR_COLORS.length - x, format.height);
		}
		int diameter = format.height / 4;
		// Moves a quarter of the width for every IDEAL_FPS frames, then wraps; at 640 wide the
		// disc centre is at 160 after IDEAL_FPS frames.
		int x = (int) ((frameCount * format.width / (4 * Camera.IDEAL_FPS)) % format.width);
		g.setColor(Color.BLACK);
		// x is the disc's centre, so near 0 half the disc lies past the left edge; at height 480
		// the disc is 120 across with its top at 180.
		g.fillOval(x - diameter / 2, (format.height - diameter) / 2, diameter, diameter);
		g.dispose();
		frameCount++;
		return result;
	}
}
