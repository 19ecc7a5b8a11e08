/*
 * Drives Camera through start, stop, shooting, asynchronous tasks and failures, mostly on the
 * NOCam test pattern device, and drives FFMpegDriver through a Camera whose createDrivers override
 * returns only that driver. Drivers are subclassed inline so that one step fails or does nothing.
 * The tests then check that the camera ends neither set up nor active and that clean-up ran.
 * Polling helpers wait a bounded time for the first live image, because frames arrive on another
 * thread.
 */
package com.valvivan.application.image.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.util.Accessor;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.Listener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Live view and shooting with the built-in camera and, through the stand-in of stubs/camera, with
 * the ffmpeg driver.
 */
public class CameraTest {

	private static Camera createNOCamCamera() {
		return onFirstDevice(new Camera());
	}

	/**
	 * Zero pauses for white-balance stabilization and after shooting keep shots short. The first
	 * listed device is then selected, with null passed to listAvailableDevices.
	 */
	private static Camera onFirstDevice(Camera camera) {
		camera.setWebcamAutoWhiteBalanceStabilizationDurationMilliseconds(0);
		camera.setWebcamAfterShootingPauseDurationMilliseconds(0);
		camera.setDeviceFullName(camera.listAvailableDevices(null).get(0));
		return camera;
	}

	/**
	 * Polls every 20 ms for up to 10 seconds and returns the current image, which is null if none
	 * arrived in time.
	 */
	private static BufferedImage waitForCurrentImage(Camera camera) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (camera.getCurrentImage() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return camera.getCurrentImage();
	}

	@Test
	public void noCamLiveViewDeliversFramesAndShootsAtThePhotoFormat() throws Exception {
		Camera camera = createNOCamCamera();
		assertEquals("[NOCam] Test Pattern", camera.getDeviceFullName());
		// Live view runs at 320 by 240 while the shot uses its own 800 by 600 format, and live
		// view must still be active after shooting.
		camera.setVideoFormat(new FrameFormat(320, 240));
		camera.start();
		try {
			BufferedImage frame = waitForCurrentImage(camera);
			assertEquals(320, frame.getWidth());
			assertTrue(camera.getFrameCountSinceStarted() > 0);
			camera.setPhotoSpecificFormat(new FrameFormat(800, 600));
			BufferedImage photo = camera.shoot();
			assertEquals(800, photo.getWidth());
			assertEquals(600, photo.getHeight());
			assertTrue("live view goes on after the shot", camera.isActive());
		} finally {
			camera.stop();
		}
		assertFalse(camera.isSetup());
	}

	@Test
	public void temporaryInterruptionStopsThenRestarts() {
		Camera camera = createNOCamCamera();
		List<Boolean> activeDuring = new ArrayList<>();
		// On an inactive camera the task runs and the camera stays inactive. On an active camera
		// the camera is stopped while the task runs and is active again afterwards. Both recorded
		// states are therefore false.
		camera.withTemporaryInterruptionIfActive(() -> activeDuring.add(camera.isActive()));
		assertFalse(camera.isActive());
		camera.start();
		try {
			camera.withTemporaryInterruptionIfActive(() -> activeDuring.add(camera.isActive()));
			assertTrue(camera.isActive());
		} finally {
			camera.stop();
		}
		assertEquals(Arrays.asList(false, false), activeDuring);
	}

	@Test
	public void startOnAMissingDeviceOrFormatFailsAndLeavesTheCameraDown() {
		Camera camera = createNOCamCamera();
		// An unknown device name, and then an unsupported format, must each make start fail with a
		// StandardError and leave the camera neither set up nor active. Shooting with an
		// unsupported photo format fails the same way.
		camera.setDeviceFullName("[NOCam] Elsewhere");
		try {
			camera.start();
			fail();
		} catch (StandardError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Camera device not found"));
		}
		camera.setDeviceFullName("[NOCam] Test Pattern");
		camera.setVideoFormat(new FrameFormat(123, 45));
		try {
			camera.start();
			fail();
		} catch (StandardError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Format not supported: 123x45"));
		}
		assertFalse(camera.isSetup());
		assertFalse(camera.isActive());
		camera.setVideoFormat(new FrameFormat(320, 240));
		camera.setPhotoSpecificFormat(new FrameFormat(123, 45));
		try {
			camera.shoot();
			fail();
		} catch (StandardError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Format not supported: 123x45"));
		}
		assertFalse(camera.isSetup());
	}

	@Test
	public void asynchronousWorkEndsWithItsTask() throws Exception {
		Camera camera = createNOCamCamera();
		// get blocks until each task ends, so the checks see its result and no asynchronous work
		// remains.
		camera.startAsynchronously().get();
		assertTrue(camera.isActive());
		camera.stopAsynchronously().get();
		assertFalse(camera.isAsynchronouslyExecuting());
	}

	/**
	 * Builds a camera whose only driver comes from the factory, which receives the camera, and
	 * then selects the first device.
	 */
	private static Camera createCamera(Function<Camera, AbstractCameraDriver> driverFactory) {
		return onFirstDevice(new Camera() {
			@Override
			public List<AbstractCameraDriver> createDrivers() {
				return Collections.singletonList(driverFactory.apply(this));
			}
		});
	}

	@Test
	public void aDeviceThatFailsIsReleased() throws Exception {
		List<String> calls = new ArrayList<>();
		// Listing video formats throws here, and the driver's clean-up must still run, exactly
		// once.
		Camera listingFails = createCamera(camera -> new NOCamDriver(camera) {
			@Override
			public void doCleanUp() throws Exception {
				calls.add("cleanUp");
			}

			@Override
			public List<FrameFormat> getVideoFormatsWhileCameraInitializedAndNotActive() {
				throw new IllegalStateException("no formats");
			}
		});
		try {
			listingFails.getVideoFormats();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertEquals(Arrays.asList("cleanUp"), calls);

		// A driver whose startCapture does nothing never sends an image, so shoot must fail with a
		// time-out. Half a second later, no thread may still be running code of a class nested in
		// WebcamDriver.
		Camera sendsNoImage = createCamera(camera -> new NOCamDriver(camera) {
			@Override
			protected synchronized void startCapture(FrameFormat format) {
			}
		});
		sendsNoImage.setPhotoSpecificFormat(new FrameFormat(320, 240));
		try {
			sendsNoImage.shoot();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Time out error"));
		}
		Thread.sleep(500);
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				assertFalse("the image poll ended", element.getClassName().startsWith(WebcamDriver.class.getName() + "$"));
			}
		}
	}

	@Test(timeout = 30000)
	public void aLiveViewThatCannotLaunchFailsTheStart() {
		// The live-view command points to an executable file that does not exist. start must fail
		// within the 30-second limit with a message naming that file, and leave the camera
		// inactive.
		Camera camera = createCamera(owner -> new FFMpegDriver(owner) {
			@Override
			protected CameraControlInterface<Void> getLiveViewCommandInterface(String deviceLocalName, FrameFormat format,
					Listener<BufferedImage> deviceImageListener, Accessor<Boolean> interruptionRequested) {
				CameraControlInterface<Void> result = super.getLiveViewCommandInterface(deviceLocalName, format, deviceImageListener, interruptionRequested);
				result.setExecutableFile(new File("no-such-ffmpeg"));
				return result;
			}
		});
		camera.setVideoFormat(new FrameFormat(320, 240));
		try {
			camera.start();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no-such-ffmpeg"));
		}
		assertFalse(camera.isActive());
	}

	@Test
	public void deviceNamesGiveDriverAndLocalName() {
		// A full name is a bracketed driver name followed by the local name, and only the first
		// bracket pair counts as the driver. A name without brackets has a null driver, and empty
		// brackets give an empty local name.
		assertEquals("Video4Linux", Camera.extractDriverName("[Video4Linux] /dev/video0"));
		assertEquals("Cam [2]", Camera.extractLocalDeviceName("[X] Cam [2]"));
		assertEquals(null, Camera.extractDriverName("no driver"));
		assertEquals("", Camera.extractLocalDeviceName("[] x"));
	}

	@Test
	public void ffmpegDriverListsTheStandInAndShootsItsPicture() throws Exception {
		BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(200, 30, 40));
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		// Writes a solid (200, 30, 40) picture to camera-input.png in the working directory. The
		// photo's centre is later expected near that colour: red within 20 of it, green below 60
		// and blue below 70.
		ImageIO.write(picture, "png", new File("camera-input.png"));

		Camera camera = new Camera() {
			@Override
			public List<AbstractCameraDriver> createDrivers() {
				return Collections.singletonList(new FFMpegDriver(this));
			}
		};
		// A 200 ms stabilization pause is used here, where onFirstDevice sets zero.
		camera.setWebcamAutoWhiteBalanceStabilizationDurationMilliseconds(200);
		List<String> devices = camera.listAvailableDevices(null);
		// The driver is expected to list one Video4Linux device, offering three formats in this
		// order.
		assertEquals(Arrays.asList("[Video4Linux] /dev/video0"), devices);
		camera.setDeviceFullName(devices.get(0));
		assertEquals(Arrays.asList(new FrameFormat(320, 240), new FrameFormat(640, 480), new FrameFormat(1280, 720)), camera.getVideoFormats());

		camera.setVideoFormat(new FrameFormat(320, 240));
		camera.start();
		try {
			assertNotNull(waitForCurrentImage(camera));
		} finally {
			camera.stop();
		}
		camera.setPhotoSpecificFormat(new FrameFormat(640, 480));
		BufferedImage photo = camera.shoot();
		assertEquals(640, photo.getWidth());
		Color center = new Color(photo.getRGB(320, 240));
		assertTrue(center.toString(), Math.abs(center.getRed() - 200) < 20 && center.getGreen() < 60 && center.getBlue() < 70);
	}

	@Test
	public void cameraImageSourceCapturesFromTheFirstDevice() throws Exception {
		// Built with null, the source is expected to offer the NOCam test pattern first and to
		// default to 640 by 480. After a capture at 320 by 240, the captured image must be 320
		// wide.
		CameraImageSource source = new CameraImageSource(null);
		assertEquals("[NOCam] Test Pattern", source.getDeviceNames().get(0));
		assertEquals(new FrameFormat(640, 480), source.getResolution());
		source.setResolution(new FrameFormat(320, 240));
		source.start();
		try {
			long end = System.currentTimeMillis() + 10000;
			while (source.getCurrentImage() == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} finally {
			source.stop();
		}
		assertEquals(320, ImageUtils.getBufferedImage(source.getCapturedImage()).getWidth());
	}
}
