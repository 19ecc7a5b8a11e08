/*
 * Holds one captured image while all instances share a single Camera and device list through
 * static fields. getCamera builds that Camera lazily, adding drivers loaded by class name from a
 * system property, then selects the first listed device and a resolution. Device and resolution
 * setters change the camera, interrupting it temporarily if active, and drop the held image.
 * getCurrentImage refreshes the held image from the camera when one is available.
 */
package com.valvivan.application.image.camera;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.Listener;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

import xy.reflect.ui.util.ReflectionUIError;

public class CameraImageSource implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The property holds comma-separated class names, defaulting to OpenIMAJDriver; each class
	 * needs a public constructor taking a Camera.
	 */
	private static final String ADDITIONAL_DRIVERS_PROPERTY_KEY = CameraImageSource.class.getName()
			+ ".additionalDrivers";

	/**
	 * Static fields are not serialized and are shared by every instance; only the held image is
	 * serialized.
	 */
	private static Camera camera;
	private static List<String> deviceNames;

	/**
	 * Kept as an ImageIcon, which is Serializable, unlike java.awt.Image.
	 */
	private ImageIcon capturedImageIcon;

	public CameraImageSource(Image capturedImage) {
		setCapturedImage(capturedImage);
	}

	public Camera getCamera() {
		if (camera == null) {
			camera = new Camera() {
				@Override
				public List<AbstractCameraDriver> createDrivers() {
					List<AbstractCameraDriver> result = new ArrayList<AbstractCameraDriver>(super.createDrivers());
					String additionalDriversString = System.getProperty(ADDITIONAL_DRIVERS_PROPERTY_KEY,
							OpenIMAJDriver.class.getName());
					// Blank entries are skipped after trimming, so "a,,b" or a trailing comma is
					// accepted; any load or construction failure becomes an UnexpectedError and no
					// driver list is returned.
					for (String additionalDriverClassName : additionalDriversString.split(",")) {
						additionalDriverClassName = additionalDriverClassName.trim();
						if (additionalDriverClassName.length() == 0) {
							continue;
						}
						AbstractCameraDriver driver;
						try {
							driver = (AbstractCameraDriver) Class.forName(additionalDriverClassName)
									.getConstructor(Camera.class).newInstance(this);
						} catch (Exception e) {
							throw new UnexpectedError(e);
						}
						result.add(driver);
					}
					return result;
				}
			};
			// The camera is assigned before these calls, so their nested getCamera calls return it
			// instead of building another; an empty device list makes get(0) throw.
			camera.setFreezeTimeoutMilliSeconds(20000);
			setDeviceName(getDeviceNames().get(0));
			selectBestResolution();
		}
		return camera;
	}

	/**
	 * Keeps 640x480 if it is listed or if the list is empty; otherwise picks the last format in
	 * FrameFormat's natural order.
	 */
	public void selectBestResolution() {
		FrameFormat bestFormat = new FrameFormat(640, 480);
		List<FrameFormat> formats = getResolutions();
		if ((formats.size() > 0) && !formats.contains(bestFormat)) {
			// Sorts a copy so the list obtained from the camera is not reordered.
			formats = new ArrayList<FrameFormat>(formats);
			Collections.sort(formats);
			bestFormat = formats.get(formats.size() - 1);
		}
		if (bestFormat != null) {
			setResolution(bestFormat);
		}
	}

	public FrameFormat getResolution() {
		return getCamera().getVideoFormat();
	}

	public void setResolution(final FrameFormat resolution) {
		getCamera().withTemporaryInterruptionIfActive(new Runnable() {
			@Override
			public void run() {
				getCamera().setVideoFormat(resolution);
			}
		});
		capturedImageIcon = null;
	}

	public List<FrameFormat> getResolutions() {
		return getCamera().getVideoFormats();
	}

	public String getDeviceName() {
		return getCamera().getDeviceFullName();
	}

	public void setDeviceName(final String deviceName) {
		getCamera().withTemporaryInterruptionIfActive(new Runnable() {
			@Override
			public void run() {
				getCamera().setDeviceFullName(deviceName);
				selectBestResolution();
			}
		});
		capturedImageIcon = null;
	}

	public List<String> getDeviceNames() {
		// Cached for all instances until clearDeviceNameCache; listing errors passed to the
		// listener are rethrown as ReflectionUIError.
		if (deviceNames == null) {
			deviceNames = getCamera().listAvailableDevices(new Listener<Throwable>() {
				@Override
				public void handle(Throwable t) {
					throw new ReflectionUIError(t);
				}
			});
		}
		return deviceNames;
	}

	public void clearDeviceNameCache() {
		deviceNames = null;
	}

	public void start() {
		getCamera().start();
	}

	public void stop() {
		getCamera().stop();
	}

	public Image getCapturedImage() {
		return capturedImageIcon == null ? null : capturedImageIcon.getImage();
	}

	public void setCapturedImage(Image capturedImage) {
		this.capturedImageIcon = (capturedImage == null) ? null : new ImageIcon(capturedImage);
	}

	/**
	 * When the camera has no image, the previously held image is returned, possibly null.
	 */
	public Image getCurrentImage() {
		Image image = getCamera().getCurrentImage();
		if (image != null) {
			setCapturedImage(image);
		}
		return getCapturedImage();
	}
}
