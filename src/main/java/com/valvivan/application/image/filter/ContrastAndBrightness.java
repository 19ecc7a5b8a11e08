/*
 * Changes the contrast and brightness of the image with one linear rescale applied equally to the
 * red, green and blue channels. The contrast setting chooses an exponential scale factor, and the
 * brightness setting and the pivot colour choose the per-channel offsets. readFields accepts the
 * pivot either as one gray level or as three components before handing the text to the inherited
 * parser.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Color;
import java.awt.image.RescaleOp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;

public class ContrastAndBrightness extends AbstractFilter {
	
	/**
	 * Ranges from -127 to 127 through the slider; 0 gives a scale factor of 1, and negative values
	 * give factors below 1.
	 */
	public int contrastCompensation = 20;
	public int brightnessCompensation = 20;
	/**
	 * GRAY is 128 on every channel.
	 */
	public java.awt.Color contrastPivot = java.awt.Color.GRAY;
	
	@Override
	public String getCaption() {
		return T.t("Contrast and brightness");
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
	
		RescaleOp rescale;
		
		final int MAX_SCALE_FACTOR = 20;
		final int MAX_CONTRAST_COMPENSATION = 127;
		
		//the scale factor grows exponentially with the contrast compensation, the offsets keep the pivot color unchanged
		float scaleFactor = (float) Math.pow(2, contrastCompensation*(Math.exp(Math.log(MAX_SCALE_FACTOR)/2)/MAX_CONTRAST_COMPENSATION));
		// Combined with the scale, an input value v becomes s*(v+brightness-pivot)+pivot; for
		// example, s=2, brightness 20 and pivot 128 turn 128 into 168, while s=1 simply adds the
		// brightness.
		float rOffset = (brightnessCompensation-contrastPivot.getRed())*scaleFactor+contrastPivot.getRed();
		float gOffset = (brightnessCompensation-contrastPivot.getGreen())*scaleFactor+contrastPivot.getGreen();
		float bOffset = (brightnessCompensation-contrastPivot.getBlue())*scaleFactor+contrastPivot.getBlue();
		
		// The fourth factor and offset (1 and 0) leave alpha untouched; RescaleOp clips results to
		// the component range, and passing a null destination makes it allocate a new image.
		rescale = new RescaleOp(new float[] { scaleFactor, scaleFactor, scaleFactor,1 }, new float[] { rOffset, gOffset, bOffset, 0.0f },null);
		
		return context.withImage(rescale.filter(context.getImage(), null));
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createSlinnerFieldControl(panel, "brightnessCompensation", -127, 127,T.t("brightness compensation"));
		createSlinnerFieldControl(panel, "contrastCompensation", -127, 127,T.t("contrast compensation"));
		createColorPickerFieldControl(panel, "contrastPivot", T.t("contrast pivot"));
		
	}
	
	@Override
	public void readFields(String data) {
		
		//a single gray level pivot value is converted to the r,g,b form
		Matcher m = Pattern.compile("contrastPivot=([0-9]+),([0-9]+),([0-9]+)").matcher(data);
		// The guard is needed because the single-value pattern also matches the start of
		// "contrastPivot=1,2,3", which would become "1,1,1,2,3"; with it, "contrastPivot=100"
		// becomes "contrastPivot=100,100,100".
		if (!m.find())
		data = data.replaceAll("contrastPivot=([0-9]+)","contrastPivot=$1,$1,$1");
		
		super.readFields(data);
		
	}

}
