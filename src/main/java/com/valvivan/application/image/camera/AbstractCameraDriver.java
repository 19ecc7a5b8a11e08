/*
 * Defines what a camera driver must provide to a Camera: listing devices, listing photo and video
 * formats, set-up and clean-up, starting and stopping capture, and shooting single images. Each
 * method name states the camera state the call expects. Subclasses keep the Camera given at
 * construction and read its settings through it. withoutFreezing bounds a task by the camera's
 * freeze timeout, and getDeviceImageCorrectionOp turns the camera's contrast and brightness
 * compensation into a per-component rescale.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.MiscUtils;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.RescaleOp;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AbstractCameraDriver {

	protected Camera camera;
	/**
	 * The cached pool creates threads on demand and reuses idle ones; they are daemon threads, so
	 * one stuck past its timeout does not keep the JVM alive.
	 */
	protected ExecutorService withoutFreezingExecutor = Executors.newCachedThreadPool(new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread result = new Thread(r, MiscUtils.formatThreadName(AbstractCameraDriver.this.getClass(), "TimeOutMonitor"));
			result.setDaemon(true);
			return result;
		}
	});

	public AbstractCameraDriver(Camera camera) {
		this.camera = camera;
	}

	public abstract String getName();

	public abstract List<String> listDeviceLocalNamesWhileCameraNotInitialized();

	public abstract List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive();

	public abstract List<FrameFormat> getPhotoFormatsWhileCameraInitializedAndNotActive();

	public abstract void doSetUp() throws Exception;

	public abstract void startCapture();

	public abstract void stopCapture();

	public abstract BufferedImage doShootWhileCameraActive();

	public abstract boolean canShootWhileCameraActive();

	public abstract BufferedImage doShootWhileCameraInitializedAndNotActive();

	public abstract void doCleanUp() throws Exception;

	public abstract void doWaitForCompleteInterruption();

	public abstract FrameFormat getDefaultPhotoFormat();

	/**
	 * When MiscUtils.runWithTimeout returns false, an UnexpectedError is thrown instead of
	 * returning normally.
	 */
	protected void withoutFreezing(Runnable runnable) {
		if (!MiscUtils.runWithTimeout(new Runnable() {

			@Override
			public void run() {
				runnable.run();
			}
		}, camera.getFreezeTimeoutMilliSeconds(), withoutFreezingExecutor)) {
			throw new UnexpectedError("Time out error. The software execution may become unstable");
		}
	}

	public void checkNewDevice() {
	}

	/**
	 * Returns null when both compensations are zero, and drawImage then draws the image unchanged.
	 */
	protected BufferedImageOp getDeviceImageCorrectionOp(BufferedImage deviceImage) {
		if ((camera.getContrastCompensation() == 0) && (camera.getBrightnessCompensation() == 0)) {
			return null;
		}

		// Contrast maps exponentially, so 0 gives a factor of 1, 100 gives 3, -100 gives 1/3 and
		// 50 gives about 1.73.
		float scaleFactor = (float) Math.pow(3d, camera.getContrastCompensation() / 100.0);
		// Brightness is added after scaling, and RescaleOp clips, so with 8-bit samples 20 lifts
		// each channel by 20 up to 255.
		float offset = camera.getBrightnessCompensation();

		ColorModel colorModel = deviceImage.getColorModel();
		int componentCount = colorModel.getNumComponents();
		boolean hasAlpha = colorModel.hasAlpha();
		float[] scaleFactors = new float[componentCount];
		float[] offsets = new float[componentCount];
		for (int i = 0; i < colorModel.getNumComponents(); i++) {
			scaleFactors[i] = scaleFactor;
			offsets[i] = offset;
		}
		// Alpha is the last component; with scale 1 and offset 255, any 8-bit alpha clips to 255,
		// fully opaque.
		if (hasAlpha) {
			scaleFactors[componentCount - 1] = 1.0f;
			offsets[componentCount - 1] = 255.0f;
		}

		return new RescaleOp(scaleFactors, offsets, null);
	}

	protected void settingsUpdated() {
	}

	/**
	 * Walks up from anonymous subclasses because their getSimpleName() is empty, so the output
	 * shows the nearest named class.
	 */
	@Override
	public String toString() {
		Class<?> theClass = getClass();
		while (theClass.isAnonymousClass()) {
			theClass = theClass.getSuperclass();
		}
		return theClass.getSimpleName() + " [" + getName() + "]";
	}

}
