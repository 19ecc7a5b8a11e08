/*
 * Shared webcam behaviour on top of AbstractCameraDriver: a photo is taken either from the running
 * video stream or by briefly starting capture in the photo format, bracketed in both cases by a
 * click sound and a pause. Each shot records when the sound started, polls the camera's current
 * raw image under a timeout, then waits until the click has finished. Subclasses supply
 * startCapture(FrameFormat), and the no-argument startCapture starts it in the video format.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.audio.SoundTrack;
import com.valvivan.application.error.AbstractApplicationError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.util.MiscUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for webcam drivers.
 */
public abstract class WebcamDriver extends AbstractCameraDriver {
	
	/**
	 * Set by startShootingSound and read by waitForShootingSoundEnd, so each shot must call them
	 * in that order.
	 */
	private long shootingSoundStartTime;
	
	protected abstract void startCapture(FrameFormat videoFormat);
	
	protected WebcamDriver(Camera camera) {
		super(camera);
	}

	@Override
	public String getName() {
		return "Webcam";
	}
	
	@Override
	public FrameFormat getDefaultPhotoFormat() {
		return camera.getVideoFormat();
	}

	/**
	 * Active-mode shooting only takes the next frame of the running stream, so it is possible only
	 * when that stream already has the photo format.
	 */
	@Override
	public boolean canShootWhileCameraActive() {
		return camera.getPhotoFormat().equals(camera.getVideoFormat());
	}

	@Override
	public BufferedImage doShootWhileCameraActive() {
		if (camera.isVerbose()) {
			camera.logInfo("Getting " + this + " single image in active mode");
		}
		startShootingSound();
		final BufferedImage result = getNextImage();
		waitForShootingSoundEnd();
		MiscUtils.sleepSafely(camera.getWebcamAfterShootingPauseDurationMilliseconds());
		return result;
	}

	@Override
	public BufferedImage doShootWhileCameraInitializedAndNotActive() {
		if (camera.isVerbose()) {
			camera.logInfo("Getting " + this + " single image in inactive mode");
		}
		// Capture runs in the photo format only for this one shot. It is stopped in the finally
		// below, so a failed frame grab still leaves the device stopped.
		startCapture(camera.getPhotoFormat());
		MiscUtils.sleepSafely(camera.getWebcamAutoWhiteBalanceStabilizationDurationMilliseconds()); // Let the auto white balance stabilize
		startShootingSound();
		final BufferedImage result;
		try {
			result = getNextImage();
		} finally {
			stopCapture();
		}
		waitForShootingSoundEnd();
		MiscUtils.sleepSafely(camera.getWebcamAfterShootingPauseDurationMilliseconds());
		return result;
	}
	
	@Override
	public void startCapture() {
		startCapture(camera.getVideoFormat());
	}
	
	private BufferedImage getNextImage() {
		if (camera.isVerbose()) {
			camera.logInfo("Waiting for " + this + " next image");
		}
		camera.handleNewImageFromDevice(null); // There is no device specific data here
		// A one-element array lets the polling Runnable hand its frame back. On interruption the
		// frame is left null, and if runWithTimeout reports failure within its 5000 limit, an
		// UnexpectedError is thrown instead of a result being returned.
		final BufferedImage[] result = new BufferedImage[1];
		if (!MiscUtils.runWithTimeout(
			new Runnable() {
				@Override
				public void run() {
					while ((result[0] = camera.getCurrentRawImage()) == null) { 
						MiscUtils.relieveCPU(); // Poll until the next image is available
						if (Thread.currentThread().isInterrupted()) {
							result[0] = null;
							break;
						}
					}
				}
			}, 
			5000,
			withoutFreezingExecutor
		)) {
			throw new UnexpectedError("Time out error. The software execution may become unstable");
		}
		return result[0];
	}

	/**
	 * Resets the device with doCleanUp then doSetUp both before and after the runnable. The second
	 * reset sits in a finally, so it happens even when the runnable throws, and exceptions from
	 * either reset go through AbstractApplicationError.rethrow.
	 */
	protected void preventSuccessiveActivationCrashWhile(Runnable runnable) {
		// Prevent successive activation crashes
		try {doCleanUp(); doSetUp(); } catch (Exception e) {AbstractApplicationError.rethrow(e);}
		try {
			runnable.run();	
		} finally {
			// Prevent successive activation crashes
			try {doCleanUp(); doSetUp(); } catch (Exception e) {AbstractApplicationError.rethrow(e);}
		}
	}

	private void startShootingSound() {
		shootingSoundStartTime = System.currentTimeMillis();
		camera.getAudioEngine().play(SoundTrack.DEFAULT, Camera.CAMERA_CLICK_SOUND, false);
	}
	
	private void waitForShootingSoundEnd() {
		// For example, a 0.5 s click gives 500 ms; if it started 200 ms ago, the remaining 300 ms
		// is slept, and a negative remainder skips the sleep.
		final long soundDurationMillis = MathUtils.round(1000 * camera.getAudioEngine().getDurationSeconds(Camera.CAMERA_CLICK_SOUND));
		final long remainingSoundTime = shootingSoundStartTime + soundDurationMillis - System.currentTimeMillis();
		if (remainingSoundTime > 0) {
			MiscUtils.sleepSafely(remainingSoundTime);
		}
		// Wait for the sound to really end
		while ((camera.getAudioEngine().getLastSoundData(SoundTrack.DEFAULT) == Camera.CAMERA_CLICK_SOUND) && camera.getAudioEngine().isPlaying(SoundTrack.DEFAULT)) {
			MiscUtils.relieveCPU();
		}
	}

	/**
	 * Removes every format whose width or height is 0, in place through the iterator, so the list
	 * must be modifiable; the remaining formats keep their order.
	 */
	protected static void arrangeFormatList(List<FrameFormat> videoFormats) {
		for (final Iterator<FrameFormat> iterator = videoFormats.iterator(); iterator.hasNext();) {
			final FrameFormat videoFormat = iterator.next();
			if (videoFormat.width == 0) {
				iterator.remove();
			} else if (videoFormat.height == 0) {
				iterator.remove();
			}
		}
	}

	public BufferedImage correctDeviceImage(BufferedImage inputImage) {
		final int width = inputImage.getWidth(null);
		final int height = inputImage.getHeight(null);
		final BufferedImage result = new BufferedImage(width, height, ImageUtils.getAdaptedBufferedImageType());
		final Graphics2D g2d = result.createGraphics();
		// Translating by the width and then scaling x by -1 maps source x to width - x, which
		// mirrors the image at the same size.
		g2d.translate(width, 0); // Flip horizontally
		g2d.scale(-1, 1);
		g2d.drawImage(inputImage, getDeviceImageCorrectionOp(inputImage), 0, 0);
		g2d.dispose();
		return result;
	}

	@Override
	public List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive() {
		return getVideoFormatsWhileCameraInitializedAndNotActive();
	}
	
}
