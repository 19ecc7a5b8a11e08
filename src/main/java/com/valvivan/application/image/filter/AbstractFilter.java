/*
 * Base of the editable image filters. It holds an enabled flag shown as a checkbox in the CRUD
 * item editor, runs the subclass's doExecute through execute, and produces small previews. execute
 * returns the input untouched when disabled and otherwise serializes calls on a per-instance
 * mutex. Edits flow from the checkbox through onFieldControlStateChange to the IFilterEditor
 * captured in createComponent, and onApplyRequested copies the checkbox state into the flag.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.window.component.crud.AbstractCrudItem;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class AbstractFilter extends AbstractCrudItem {
	
	public static enum Category {
		IMAGE_MODIFIER,
		FILTER_COMPOSER,
		DECORATION,
	}
	
	protected IFilterEditor editor;

	private boolean enabled = true;
	
	private JCheckBox enabledStatusField;
	
	/**
	 * Created in a field initializer, so an override of createExecutionMutex runs before subclass
	 * fields are set; returning null from it makes execute run without locking.
	 */
	private Object executionMutex = createExecutionMutex();
	
	protected abstract FilteringContext doExecute(FilteringContext inputContext);

	public abstract String getCaption();

	protected Object createExecutionMutex() {
		return new Object();
	}

	public BufferedImage getPreview(FilteringContext context) {
		// Only image modifiers are run for a preview, and any other category returns the input
		// image as is. A modifier that fails logs its stack trace and yields the not-found image.
		if (getCategory() == Category.IMAGE_MODIFIER) {
			BufferedImage image = context.getImage();
			image = optimizeForPreview(image);
			try {
				return doExecute(context.withImage(image)).getImage();
			} catch (Exception e) {
				context.logError(MiscUtils.getPrintedStackTrace(e));
				return ImageUtils.getBufferedImage(ImageUtils.NOT_FOUND_IMAGE);
			}
		} else {
			return context.getImage();
		}
	}

	protected BufferedImage optimizeForPreview(BufferedImage image) {
		final int maxPreviewSize = getMaximumPreviewSize();
		// Images wider or taller than the maximum, 100 by default, are scaled to fit within it
		// with their ratio kept; smaller ones pass through unchanged.
		if ((image.getWidth() > maxPreviewSize) || (image.getHeight() > maxPreviewSize)) {
			image = ImageUtils.getBufferedImage(ImageUtils.scalePreservingRatio(image, maxPreviewSize, maxPreviewSize, true, true));
		}
		return image;
	}

	protected int getMaximumPreviewSize() {
		return 100;
	}

	public Category getCategory() {
		return Category.IMAGE_MODIFIER;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	protected void onFieldControlStateChange(String fieldName, Object newValue) {
		super.onFieldControlStateChange(fieldName, newValue);
		if (fieldListenerEnabled) {
			editor.onFieldControlStateChange();
		}
	}

	public final FilteringContext execute(FilteringContext inputContext) {
		if (!isEnabled()) {
			return inputContext;
		} else {
			if (executionMutex == null) {
				return doExecute(inputContext);
			} else {
				synchronized (executionMutex) {
					return doExecute(inputContext);
				}
			}
		}
	}

	@Override
	protected void onApplyRequested(ICrudItemControlListener listener) {
		setEnabled(enabledStatusField.isSelected());
		// Passes on the editor captured in createComponent, not the listener argument.
		super.onApplyRequested(editor);
	}

	@Override
	public Component createComponent(ICrudItemControlListener listener) {
		// The listener must implement IFilterEditor, or this cast fails.
		editor = (IFilterEditor)listener;
		final Component result = super.createComponent(editor);
		enabledStatusField = new JCheckBox(T.t("Enable"));
		enabledStatusField.setSelected(enabled);
		enabledStatusField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onFieldControlStateChange("enabled", enabledStatusField.isSelected());
			}
		});
		// The checkbox is inserted just after the apply button; if that button is not in the
		// panel, indexOf gives -1 and the checkbox goes first.
		final int applyButtonPosition = Arrays.asList(fieldsPanel.getComponents()).indexOf(applyButton);
		fieldsPanel.add(enabledStatusField, applyButtonPosition + 1);
		return result;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public static AbstractFilter getMultiHeadlessFilter(List<AbstractFilter> filtersToDeserialize) {
		return new MultiFilter(filtersToDeserialize);
	}
	
	/**
	 * Valid only after createComponent has created the checkbox.
	 */
	public boolean isEnabledStatusFieldSelected() {
		return enabledStatusField.isSelected();
	}

	protected static int getColorComponentValue(Color color, char colorComponent) {
		if (colorComponent == 'r') {
			return color.getRed();
		}
		if (colorComponent == 'g') {
			return color.getGreen();
		}
		if (colorComponent == 'b') {
			return color.getBlue();
		}
		if (colorComponent == 'a') {
			return color.getAlpha();
		}
		// Any character other than 'r', 'g', 'b' or 'a' is rejected.
		throw new UnexpectedError();
	}

	protected Stroke getPreviewStroke(BufferedImage image) {
		// The stroke width is (w + h) / 200 with a floor of 1: a 400x300 image gives 3.5, and a
		// 100x75 preview gives 1.
		return new BasicStroke(Math.max(1, (image.getWidth() + image.getHeight()) / 200f));
	}

	public static final String DISABLED_PREFIX = "DISABLED: ";
	/**
	 * An identity filter with no controls and an empty caption.
	 */
	public static final AbstractFilter NULL_FILTER = new AbstractFilter() {
		@Override
		protected void createFieldControls(JPanel fieldsPanel, ICrudItemControlListener listener) {
		}
		@Override
		public String getCaption() {
			return "";
		}
		@Override
		protected FilteringContext doExecute(FilteringContext inputContext) {
			return inputContext;
		}
	};

}
