/*
 * Leaves the image unchanged and instead attaches a composition function to the context, which
 * decides for each color component whether a pixel keeps the old value or takes the new one. The
 * four public flags are edited as checkboxes labelled "exclude". A flagged channel returns the old
 * color's value and any other returns the new one. isChannelFiltered maps the component letters r,
 * g, b and a to those flags.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.translation.T;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class SelectChannel extends AbstractFilter {

	/**
	 * Only red is excluded by default.
	 */
	public boolean redChannelFiltered = true;
	public boolean greenChannelFiltered = false;
	public boolean blueChannelFiltered = false;
	public boolean alphaChannelFiltered = false;

	@Override
	public String getCaption() {
		return T.t("Select channel (the following filters will only affect the specified color components)");
	}

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		context = context.withNewImageCompositionFunction(new AbstractCompositionFunction() {
			@Override
			protected int getNewPixelColorComponentValue(
				BufferedImage oldImage,
				BufferedImage newImage,
				char componentName,
				Point pixelPosition,
				Color oldColor,
				Color newColor
			) {
				// A flagged channel keeps oldColor's value, so the change to that component is
				// discarded.
				if (SelectChannel.this.isChannelFiltered(componentName)) {
					return AbstractFilter.getColorComponentValue(oldColor, componentName);
				} else {
					return AbstractFilter.getColorComponentValue(newColor, componentName);
				}
			}
		});
		return context;
	}

	private boolean isChannelFiltered(char componentName) {
		if (componentName == 'r') {
			return redChannelFiltered;
		} else if (componentName == 'g') {
			return greenChannelFiltered;
		} else if (componentName == 'b') {
			return blueChannelFiltered;
		} else if (componentName == 'a') {
			return alphaChannelFiltered;
		} else {
			// Any component name other than r, g, b or a raises UnexpectedError.
			throw new UnexpectedError();
		}
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener listener) {
		createCheckBoxFieldControl(panel, "redChannelFiltered", T.t("exclude red channel"));
		createCheckBoxFieldControl(panel, "greenChannelFiltered", T.t("exclude green channel"));
		createCheckBoxFieldControl(panel, "blueChannelFiltered", T.t("exclude blue channel"));
		createCheckBoxFieldControl(panel, "alphaChannelFiltered", T.t("exclude alpha channel"));
	}

	@Override
	public Category getCategory() {
		return Category.FILTER_COMPOSER;
	}
}
