/*
 * Drives a Video4Linux camera through external command-line tools: v4l2-ctl lists device paths,
 * and ffmpeg checks its own availability, lists frame sizes and streams live MJPEG frames. Each
 * operation is an anonymous CameraControlInterface whose initializer sets the command options and
 * whose doCommunicate parses the process streams. Live view decodes ffmpeg's stdout frame by
 * frame, hands each frame to a listener and keeps the newest one in lastImage, which
 * doShootWhileCameraActive polls from another thread. Shooting while idle reruns the live view
 * with a listener that keeps one frame after white-balance settling and then stops the stream.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.audio.SoundTrack;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.image.video.MJPEGVideoSequence;
import com.valvivan.application.util.Accessor;
import com.valvivan.application.util.CommandExecutor;
import com.valvivan.application.util.CommandLineInterface;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.Listener;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.window.component.ImagePanel;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class FFMpegDriver extends AbstractCommandLineBasedCameraDriver {

	/**
	 * Written by the live view's frame-reading task and read by doShootWhileCameraActive on the
	 * caller's thread, hence volatile; reset to null when a live view ends, so a shot never
	 * returns a frame from an earlier session.
	 */
	private volatile BufferedImage lastImage;

	/**
	 * Manual demo: opens the first listed device at its first listed format, shows the live view,
	 * takes a photo while it runs, then stops and shoots again with the last listed format as the
	 * photo format.
	 */
	public static void main(String[] args) {
		Camera camera = new Camera() {
			@Override
			public List<AbstractCameraDriver> createDrivers() {
				return Collections.singletonList(new FFMpegDriver(this));
			}
		};
		camera.setFpsUpdateEnabled(true);
		camera.setFpsLabelEnabled(true);
		List<String> devices = camera.listAvailableDevices(null);
		camera.setDeviceFullName(devices.get(0));

		List<FrameFormat> formats = camera.getVideoFormats();
		System.out.println("formats: " + formats);
		camera.setVideoFormat(formats.get(0));
		camera.start();
		camera.getVideoComponent().setPreferredSize(MiscUtils.getWindowAverageBounds().getSize());
		JOptionPane.showMessageDialog(null, camera.getVideoComponent());
		JOptionPane.showMessageDialog(null, new JScrollPane(new ImagePanel(camera.shoot())) {

			private static final long serialVersionUID = 1L;

			{
				setPreferredSize(MiscUtils.getWindowAverageBounds().getSize());
			}

		});
		camera.stop();
		camera.setPhotoSpecificFormat(formats.get(formats.size() - 1));
		JOptionPane.showMessageDialog(null, new JScrollPane(new ImagePanel(camera.shoot())) {

			private static final long serialVersionUID = 1L;

			{
				setPreferredSize(MiscUtils.getWindowAverageBounds().getSize());
			}

		});
	}

	public FFMpegDriver(Camera camera) {
		super(camera);
	}

	@Override
	public String getName() {
		return "Video4Linux";
	}

	@Override
	protected String cleanLogs(String outputLogs) {
		// logs are returned unfiltered
		return outputLogs;
	}

	@Override
	protected CameraControlInterface<Void> getCompatibilityCheckingCommandInterface() {
		return new AbstractCommandLineBasedCameraDriver.CameraControlInterface<Void>(new File("ffmpeg")) {

			{
				setCommandOptions("-version");
			}

			@Override
			protected Void doCommunicate(Process process) {
				waitSafelyFor(process, getSafeReadingTimeoutMilliseconds());
				// Any non-zero exit status of ffmpeg -version is reported as UnexpectedError.
				if (process.exitValue() != 0) {
					throw new UnexpectedError("Invalid status code");
				}
				return null;
			}
		};
	}

	@Override
	protected CameraControlInterface<List<String>> getDeviceListingCommandInterface() {
		return new AbstractCommandLineBasedCameraDriver.CameraControlInterface<List<String>>(new File("v4l2-ctl")) {

			// HP Wide Vision HD Camera (usb-0000:00:1a.0-1.2):
			// /dev/video0

			{
				setCommandOptions("--list-devices");
			}

			@Override
			protected List<String> doCommunicate(Process process) {
				acquireSafelyAvailableOutputData(process);
				waitSafelyFor(process, getSafeReadingTimeoutMilliseconds());
				List<String> result = new ArrayList<>();
				String output = new String(getOutputBuffer().toByteArray());
				output = output.trim();
				if (output.length() > 0) {
					// The dot does not cross line ends, so group 1 is a name line ending in a
					// colon and the whitespace after it spans the newline and indent; for "Name
					// (bus):\n\t/dev/video0" group 2 is "/dev/video0", and only the first path
					// under each name is kept.
					Pattern pattern = Pattern.compile("(.*):\\s+(.*)");
					Matcher macther = pattern.matcher(output);
					while (macther.find()) {
						if (macther.groupCount() != 2) {
							throw new UnexpectedError("Invalid output");
						}
						String deviceId = macther.group(2);
						result.add(deviceId);
					}
				}
				return result;
			}
		};
	}

	@Override
	protected CommandLineInterface<List<FrameFormat>> getPhotoFormatListingCommandInterface(String localDeviceName) {
		return getVideoFormatListingCommandInterface(localDeviceName);
	}

	@Override
	protected CommandLineInterface<List<FrameFormat>> getVideoFormatListingCommandInterface(String localDeviceName) {
		return new AbstractCommandLineBasedCameraDriver.CameraControlInterface<List<FrameFormat>>(new File("ffmpeg")) {

			{
				setCommandOptions(
						"-f video4linux2 -list_formats all -i " + CommandExecutor.quoteArgument(localDeviceName));
			}

			@Override
			protected List<FrameFormat> doCommunicate(Process process) {
				// ffmpeg writes the format listing to its error stream, so that buffer is parsed
				// rather than stdout.
				acquireSafelyAvailableErrorData(process);
				// [video4linux2,v4l2 @ 0x76f4eda0] Raw : yuyv422 :
				// YUYV 422 : 640x480 1280x720 1920x1080
				// [video4linux2,v4l2 @ 0x76f4eda0] Compressed :
				// mjpeg : Motion-JPEG : 640x480 1280x720 1920x1080
				// [video4linux2,v4l2 @ 0x76f4eda0] Raw : mjpeg :
				// Motion-JPEG : 640x480 1280x720 1920x1080
				// /dev/video0: Immediate exit requested
				waitSafelyFor(process, getSafeReadingTimeoutMilliseconds());
				String output = new String(getErrorBuffer().toByteArray());
				// ffmpeg ends the listing with this message when it exits instead of capturing;
				// its absence is treated as a failed query.
				if (!output.contains("Immediate exit requested")) {
					throw new UnexpectedError("Invalid output");
				}
				// The TreeSet merges sizes repeated across the raw and compressed lines; the three
				// sample lines above give just three formats.
				SortedSet<FrameFormat> result = new TreeSet<>();
				output = output.trim();
				if (output.length() > 0) {
					// A size must sit between whitespace, which keeps the pattern off the
					// bracketed address; group 2 captures the trailing whitespace, hence the trim,
					// so " 1280x720 " yields 1280 and 720.
					Pattern pattern = Pattern.compile("(?<=\\s)([0-9]+)x([0-9]+\\s)");
					Matcher macther = pattern.matcher(output);
					while (macther.find()) {
						if (macther.groupCount() != 2) {
							throw new UnexpectedError("Invalid output");
						}
						int width = Integer.valueOf(macther.group(1).trim());
						int height = Integer.valueOf(macther.group(2).trim());
						result.add(new FrameFormat(width, height));
					}
				}
				return new ArrayList<>(result);
			}
		};
	}

	@Override
	protected CameraControlInterface<Void> getLiveViewCommandInterface(String deviceLocalName, FrameFormat format,
			final Listener<BufferedImage> deviceImageListener, final Accessor<Boolean> interruptionRequested) {
		return new AbstractCommandLineBasedCameraDriver.CameraControlInterface<Void>(new File("ffmpeg")) {

			{
				// ffmpeg -f video4linux2 -s 1280x720 -i
				// /dev/video0 -qscale:v 2 -f mjpeg -
				setCommandOptions("-f video4linux2 -s " + format.width + "x" + format.height + " -i "
						+ CommandExecutor.quoteArgument(deviceLocalName) + " -qscale:v 2 -f mjpeg -");
			}

			@Override
			protected Void doCommunicate(final Process process) {
				// ffmpeg prints this banner on its error stream once encoding starts; if it never
				// appears, the failure goes to the camera and no frames are read.
				if (-1 == acquireSafelyErrorDataUntil(process,
						new byte[][] { "Press [q] to stop, [?] for help\n".getBytes() })) {
					camera.handleRunErrorAndStop(new UnexpectedError("Invalid output"));
					return null;
				}
				try {
					final MJPEGVideoSequence videoSequence = new MJPEGVideoSequence(
							new MJPEGVideoSequence.IMJPEGStreamProvider() {
								@Override
								public InputStream acquireInputStream() {
									return process.getInputStream();
								}

								@Override
								public void releaseInputStream(InputStream inputStream) {
									// nothing to do
								}
							}, 0);
					final Iterator<Image> frameIterator = videoSequence.createFrameIterator();
					while (true) {
						// Checked before each frame: "q" on ffmpeg's stdin asks it to quit, then
						// leftover stdout is drained and the process awaited.
						if (interruptionRequested.get()) {
							process.getOutputStream().write("q".getBytes());
							process.getOutputStream().flush();
							acquireSafelyAvailableOutputData(process);
							waitSafelyFor(process, getSafeReadingTimeoutMilliseconds());
							return null;
						}
						// Each frame is decoded on the reading executor with a timeout, so a
						// stalled camera raises an error instead of hanging the loop.
						boolean finishedOnTime = MiscUtils.runWithTimeout(new Runnable() {
							@Override
							public void run() {
								if (!frameIterator.hasNext()) {
									throw new UnexpectedError("Next frame unavailable");
								}
								lastImage = ImageUtils.adapt(frameIterator.next());
							}
						}, getSafeReadingTimeoutMilliseconds(), getSafeReadingExecutor());
						if (!finishedOnTime) {
							throw new UnexpectedError("Failed to get the next frame");
						}
						deviceImageListener.handle(lastImage);

						// discard the pending ffmpeg error output
						if (process.getErrorStream().available() > 0) {
							process.getErrorStream().read(new byte[process.getErrorStream().available()]);
						}
					}
				} catch (Throwable t) {
					// Failures, including frame timeouts, stop the camera here instead of
					// propagating, so execute returns normally.
					camera.handleRunErrorAndStop(t);
					return null;
				} finally {
					lastImage = null;
				}
			}
		};
	}

	@Override
	protected CameraControlInterface<BufferedImage> getShootingCommandInterface(String deviceLocalName,
			FrameFormat format) {
		return new AbstractCommandLineBasedCameraDriver.CameraControlInterface<BufferedImage>(new File("echo")) {

			{
				// The frame itself comes from the live view run inside doCommunicate, not from
				// this echo process.
				setCommandOptions("Getting first frames...");
			}

			@Override
			protected boolean isProcessSynchronized() {
				return false;
			}

			@Override
			protected BufferedImage doCommunicate(Process process) {
				waitSafelyFor(process, getSafeReadingTimeoutMilliseconds());
				final BufferedImage[] result = new BufferedImage[1];
				Listener<BufferedImage> deviceImageListener = new Listener<BufferedImage>() {

					long startTime = 0;

					@Override
					public void handle(BufferedImage newImage) {
						// The first frame only starts the clock; later frames are dropped until
						// the stabilization duration has passed, e.g. with 1500 ms a frame 1400 ms
						// after the first is skipped and one at 1600 ms is kept.
						if (startTime == 0) {
							startTime = System.currentTimeMillis();
							return;
						}
						long sinceStart = System.currentTimeMillis() - startTime;
						if (sinceStart < camera.getWebcamAutoWhiteBalanceStabilizationDurationMilliseconds()) {
							return;
						}

						// beware, camera may be stopped now
						camera.getAudioEngine().play(SoundTrack.DEFAULT, Camera.CAMERA_CLICK_SOUND, false);
						result[0] = newImage;
					}
				};
				Accessor<Boolean> interruptionRequested = new Accessor<Boolean>() {
					@Override
					public Boolean get() {
						// True once a frame is kept, so the live view loop sends "q" at its next
						// check and returns with result holding that frame.
						return result[0] != null;
					}
				};
				CameraControlInterface<Void> liveView = getLiveViewCommandInterface(deviceLocalName, format,
						deviceImageListener, interruptionRequested);
				liveView.execute();
				// Null if the live view failed before a frame was kept, since its errors go to the
				// camera rather than being thrown.
				return result[0];
			}

		};
	}

	@Override
	public FrameFormat getDefaultPhotoFormat() {
		return camera.getVideoFormat();
	}

	@Override
	public boolean canShootWhileCameraActive() {
		// Live frames have the video size, so the running stream can serve a photo only when both
		// formats match.
		return camera.getPhotoFormat().equals(camera.getVideoFormat());
	}

	@Override
	public BufferedImage doShootWhileCameraActive() {
		camera.getAudioEngine().play(SoundTrack.DEFAULT, Camera.CAMERA_CLICK_SOUND, false);
		BufferedImage result;
		// Busy-waits until the live view publishes a frame, failing if the camera goes inactive
		// meanwhile.
		while ((result = lastImage) == null) {
			if (!camera.isActive()) {
				throw new UnexpectedError("Failed to get the next frame");
			}
			MiscUtils.relieveCPU();
		}
		return correctDeviceImage(result, camera.getPhotoFormat());
	}

	@Override
	protected boolean isErrorDiagnosticEnabled() {
		return true;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void setActive(boolean b) {
		throw new UnsupportedOperationException();
	}

}
