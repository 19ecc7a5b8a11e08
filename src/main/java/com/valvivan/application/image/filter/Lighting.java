/*
 * Brightens or darkens the image around a light point with a tinted offset that fades with
 * distance. Position and radius are fractions of the image width and height. The offsets are built
 * once in onImageProcessingStart from amount, hue and saturation, and the per-pixel method then
 * scales them by how close each pixel is to the light. getPreview draws the light's centre and
 * extent over the preview image. main runs the filter on a live camera for a quick visual check.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.image.camera.Camera;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.MathUtils;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

public class Lighting extends AbstractPixelFilter {
	
	/**
	 * The x and y fields are fractions of the width and height; 0.5 is the centre, and the
	 * spinners allow -1 to 2, so the light can sit outside the image.
	 */
	public double x = 0.5;
	public double y = 0.5;
	/**
	 * The radius is measured in the same normalized units, so on a non-square image the lit area
	 * is an ellipse in pixels.
	 */
	public double radius = 0.25;
	public int amount = 50;
	public int hue = 0;
	public int saturation = 0;
	public int concentration = 50;
	
	/**
	 * Signed per-channel offsets at full light strength; they are written by
	 * onImageProcessingStart and only read per pixel.
	 */
	private int offsetRed, offsetGreen, offsetBlue;
	
	@Override
	public String getCaption() {
		return T.t("Lighting");
	}

	@Override
	public void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "x", new SpinnerNumberModel(-1.0, -1.0, 2.0, 0.01), T.t("horizontal position"));
		createSlinnerFieldControl(panel, "y", new SpinnerNumberModel(-1.0, -1.0, 2.0, 0.01), T.t("vertical position"));
		createSlinnerFieldControl(panel, "radius", new SpinnerNumberModel(0.0, 0.0, 2.0, 0.01), T.t("radius"));
		createSlinnerFieldControl(panel, "amount", -100, 100, T.t("amount"));
		createSlinnerFieldControl(panel, "hue", 0, 255, T.t("hue"));
		createSlinnerFieldControl(panel, "saturation", 0, 255, T.t("saturation"));
		createSlinnerFieldControl(panel, "concentration", 0, 100, T.t("concentration"));
	}
	
	@Override
	public BufferedImage getPreview(FilteringContext context){
		
		BufferedImage image = super.getPreview(context);
		Graphics2D g2d = image.createGraphics();
		int w = image.getWidth();
		int h = image.getHeight();
		// The local x and y shadow the fields and hold pixel coordinates of the light centre.
		int x = MathUtils.round(this.x*w);
		int y = MathUtils.round(this.y*h);
		
		g2d.setStroke(getPreviewStroke(image));
		
		g2d.setColor(Color.RED);
		final int LIGHT_SOURCE_DISC_RADIUS = 4;
		g2d.fillOval(x-LIGHT_SOURCE_DISC_RADIUS, y-LIGHT_SOURCE_DISC_RADIUS, LIGHT_SOURCE_DISC_RADIUS*2, LIGHT_SOURCE_DISC_RADIUS*2);
		// The outline's half-axes are radius*w and radius*h, matching the elliptical lit area.
		int lightW = MathUtils.round(this.radius*w*2);
		int lightH = MathUtils.round(this.radius*h*2);
		int lightX = MathUtils.round(x-lightW/2.0);
		int lightY = MathUtils.round(y-lightH/2.0);
		g2d.drawOval(lightX, lightY, lightW, lightH);
		
		g2d.dispose();
		
		return image;
		
	}
	
	@Override
	protected void onImageProcessingStart(FilteringContext inputContext){

		// The HSB brightness is |amount|/255, so amount 50 with saturation 0 gives a gray of about
		// 50 on each channel; hue and saturation in 0–255 are mapped to 0–1.
		int offsetRGB = Color.HSBtoRGB(this.hue/255f, this.saturation/255f, Math.abs(this.amount/255f));
		Color offsetColor = new java.awt.Color(offsetRGB);
		// The sign turns the colour into a subtraction for negative amounts, and amount 0 zeroes
		// every offset.
		int offsetSign = Math.round(Math.signum(this.amount));
		this.offsetRed = offsetColor.getRed()*offsetSign;
		this.offsetGreen = offsetColor.getGreen()*offsetSign;
		this.offsetBlue = offsetColor.getBlue()*offsetSign;
	}
	
	@Override
	protected int getNewPixelColorComponentValue(char rgbcolorComponent, BufferedImage inputImage, Point pixelLocation, Color pixelColor){
		
		double lightSourceDistance = Math.sqrt(Math.pow((double)pixelLocation.x/inputImage.getWidth()-this.x, 2)+Math.pow((double)pixelLocation.y/inputImage.getHeight()-this.y, 2));
		
		// The value is 1 at the light centre and falls to 0 at or beyond the radius; for example,
		// radius 0.25 and distance 0.1 give 0.6. A radius of 0 lights no pixel.
		double lightSourceProximity = (this.radius == 0) ? 0 : (Math.max(0,this.radius-lightSourceDistance)/this.radius);
		double lightSourceFactor;
		if ( lightSourceProximity == 0){
			lightSourceFactor = 0;
		}
		else{
			// The concentration shapes how the effect falls off between the centre and the rim;
			// the zero branch above bypasses this for pixels outside the radius.
			lightSourceFactor = MathUtils.convexRatio(lightSourceProximity, this.concentration);
		}
		
		int componentValue;
		int componentValueOffset;
		if ( rgbcolorComponent == 'r'){
			componentValue = pixelColor.getRed();
			componentValueOffset = this.offsetRed;
		}
		else if ( rgbcolorComponent == 'g'){
			componentValue = pixelColor.getGreen();
			componentValueOffset = this.offsetGreen;
		}
		else if ( rgbcolorComponent == 'b'){
			componentValue = pixelColor.getBlue();
			componentValueOffset = this.offsetBlue;
		}
		else if ( rgbcolorComponent == 'a' )
			return pixelColor.getAlpha();
		else
			throw new UnexpectedError();
		
		// The offset is scaled by the light factor; with offset 50 and factor 0.6, a red of 100
		// becomes 130.
		return MathUtils.round(componentValue+componentValueOffset*lightSourceFactor);
	}

	/**
	 * The demo applies a wide, fully saturated light to the last listed camera device and shows
	 * the video in a dialog; the camera stops once the dialog closes.
	 */
	public static void main(String[] args) {
		
		Camera cam = new Camera();
		cam.setFpsUpdateEnabled(true);
		com.valvivan.application.image.filter.Lighting filter = new com.valvivan.application.image.filter.Lighting();
		filter.radius = 1;
		filter.saturation = 255;
		cam.setVideoInputCorrectionFilters(Collections.singletonList(filter));
		List<String> deviceNames = cam.listAvailableDevices(null);
		cam.setDeviceFullName(deviceNames.get(deviceNames.size()-1));
		cam.start();
		cam.getVideoComponent().setPreferredSize(new Dimension(400,300));
		JOptionPane.showMessageDialog(null, cam.getVideoComponent());
		cam.stop();
		
	}
	
}
