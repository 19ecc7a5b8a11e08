package com.valvivan.application.window.component;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.MiscUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * a synchronized slider and spinner.
 */
public class JSlinner extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The slider always spans 0 to 100. The model's range is mapped linearly onto it, so the
	 * slider has at most 101 positions whatever the model's range.
	 */
	private static final int SLIDER_MIN = 0;

	private static final int SLIDER_MAX = 100;

	/**
	 * the slider.
	 */
	private JSlider slider;

	/**
	 * the spinner.
	 */
	private JSpinner spinner;

	/**
	 * true while a change event is being propagated.
	 */
	private boolean evnetsDisabled = false;

	/**
	 * the tick spacing ratio of the major ticks over the difference between maximum and minimum.
	 */
	private float majorToMajorTickSpacingRatio = 0.1f;

	/**
	 * the tick spacing ratio of the minor ticks over the difference between maximum and minimum.
	 */
	private float minorToMajorTickSpacingRatio = 0.01f;

	/**
	 * constructor with default model.
	 * - {@link SpinnerNumberModel}
	 */
	public JSlinner() {
		// The default model has value 50 in 0..100 with step 1, which maps one to one onto the
		// slider.
		this(new SpinnerNumberModel(50, 0, 100, 1));
	}

	/**
	 * constructor with the given spinner model.
	 */
	public JSlinner(final SpinnerNumberModel model) {
		// The layout must be set before both factories run, because they add their components with
		// BorderLayout constraints. setModel comes last because it reads both components.
		setLayout(new BorderLayout());
		this.slider = createSlider();
		this.spinner = createSpinner();
		setModel(model);
	}

	/**
	 * @return the spinner, added to this panel and synchronized with the
	 *         slider.
	 */
	protected JSpinner createSpinner() {
		final JSpinner spinner = new JSpinner();
		add(MiscUtils.flowInLayout(spinner, 10), BorderLayout.WEST);
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {

				// Without this guard each update would echo back. The slider listener would
				// rewrite the spinner with a value rounded to the slider grid: 123 in 0..1000
				// gives slider 12, and back gives 120.
				if (evnetsDisabled) {
					return;
				}
				evnetsDisabled = true;
				try {
					// convert spinner value to slider value
					slider.setValue(convertSpinnerToSliderValue
							((Number) spinner.getValue()));
				} finally {
					// This is reset in finally so that an exception from a conversion does not
					// leave synchronization switched off for good.
					evnetsDisabled = false;
				}
			}
		});
		return spinner;
	}

	/**
	 * @return the slider, added to this panel and synchronized with the
	 *         spinner.
	 */
	protected JSlider createSlider() {
		final JSlider slider = new JSlider();
		add(slider, BorderLayout.CENTER);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				if (evnetsDisabled) {
					return;
				}
				evnetsDisabled = true;
				try {
					// convert slider value to spinner value
					spinner.setValue(convertSliderToSpinnerValue
							(slider.getValue()));
				} finally {
					evnetsDisabled = false;
				}
			}
		});
		return slider;
	}

	/**
	 * @param value the slider value to convert.
	 * @return the value of the model corresponding to the given slider value.
	 */
	protected Object convertSliderToSpinnerValue(final int value) {
		// spinner value range
		final Number spinnerMin = (Number) getModel().getMinimum();
		final Number spinnerMax = (Number) getModel().getMaximum();

		// convert slider value to spinner value
		final double spinnerExtent = spinnerMax.doubleValue() -
				spinnerMin.doubleValue();
		final int sliderExtent = SLIDER_MAX - SLIDER_MIN;
		// Linear mapping: with a model of 0..1000, slider value 25 gives 0 + 25 / 100 * 1000 =
		// 250.
		final double floatingResult = spinnerMin.doubleValue() +
				((double) value) / sliderExtent * spinnerExtent;

		// return converted value
		if (getModel().getNumber() instanceof Integer) {
			// The result is boxed to the same Number class as the model's current value.
			// Math.round(float) yields an int and Math.round(double) yields a long.
			return Math.round((float) floatingResult);
		} else if (getModel().getNumber() instanceof Long) {
			return Math.round(floatingResult);
		} else if (getModel().getNumber() instanceof Float) {
			return (float) floatingResult;
		} else if (getModel().getNumber() instanceof Double) {
			return floatingResult;
		} else {
			// Any other Number class, such as Short, Byte or BigDecimal, is rejected here.
			throw new UnexpectedError(SpinnerNumberModel.class
					.getSimpleName() + " type not handled: " +
					getModel().getNumber().getClass());
		}

	}

	/**
	 * @param value the model value to convert.
	 * @return the slider value corresponding to the given value of the model.
	 */
	protected int convertSpinnerToSliderValue(final Number value) {
		// spinner value range
		final Number spinnerMin = (Number) getModel().getMinimum();
		final Number spinnerMax = (Number) getModel().getMaximum();

		// convert spinner value to slider value
		final float spinnerExtent = spinnerMax.floatValue() -
				spinnerMin.floatValue();
		final int sliderExtent = SLIDER_MAX - SLIDER_MIN;
		// Inverse mapping: value 15 in 10..20 gives 100 * 5 / 10 = 50. A model whose minimum
		// equals its maximum gives 0 / 0 = NaN, which Math.round turns into 0.
		final float floatingResult = sliderExtent * (value.floatValue() -
				spinnerMin.floatValue()) / spinnerExtent;

		// return converted value
		return Math.round(floatingResult);

	}

	/**
	 * @return the {@link SpinnerNumberModel}.
	 */
	public SpinnerNumberModel getModel() {
		return (SpinnerNumberModel) spinner.getModel();
	}

	/**
	 * @param model the {@link SpinnerNumberModel}.
	 */
	public void setModel(final SpinnerNumberModel model) {
		// The spinner model is set first because the conversions below read the range through
		// getModel().
		this.spinner.setModel(model);
		this.slider.setMinimum(SLIDER_MIN);
		this.slider.setMaximum(SLIDER_MAX);
		// Guarded like the spinner listener, so that the slider listener does not write back a
		// value rounded to the slider grid.
		evnetsDisabled = true;
		try {
			this.slider.setValue(convertSpinnerToSliderValue((Number) model
					.getValue()));
		} finally {
			evnetsDisabled = false;
		}
		// With the default ratios the minor spacing is round(0.01 * 100) = 1 and the major spacing
		// is round(0.1 * 100) = 10.
		this.slider.setMinorTickSpacing(Math.round(minorToMajorTickSpacingRatio *
				SLIDER_MAX));
		this.slider.setMajorTickSpacing(Math.round(majorToMajorTickSpacingRatio *
				SLIDER_MAX));
		// This must follow setMajorTickSpacing, since getLabelTable steps through the slider by
		// the major tick spacing.
		this.slider.setLabelTable(getLabelTable(model));
	}

	/**
	 * @return the value of the model.
	 */
	public Number getValue() {
		return (Number) spinner.getValue();
	}

	/**
	 * set the value of the model.
	 */
	public void setValue(final Object value) {
		spinner.setValue(value);
	}

	/**
	 * @return the tick spacing ratio of the minor ticks over the difference
	 *         between maximum and minimum.
	 */
	public float getMinorToMajorTickSpacingRatio() {
		return minorToMajorTickSpacingRatio;
	}

	/**
	 * @param minorToMajorTickSpacingRatio the tick spacing ratio of the minor
	 * ticks over the difference between maximum and minimum to set.
	 */
	public void setMinorToMajorTickSpacingRatio(
			final float minorToMajorTickSpacingRatio) {
		this.minorToMajorTickSpacingRatio = minorToMajorTickSpacingRatio;

		// Reapplying the model recomputes the tick spacings and the label table from the new
		// ratio.
		setModel(getModel());
	}

	/**
	 * @return the tick spacing ratio of the major ticks over the difference
	 *         between maximum and minimum.
	 */
	public float getMajorToMajorTickSpacingRatio() {
		return majorToMajorTickSpacingRatio;
	}

	/**
	 * @param majorToMajorTickSpacingRatio the tick spacing ratio of the major
	 * ticks over the difference between maximum and minimum to set.
	 */
	public void setMajorToMajorTickSpacingRatio(
			final float majorToMajorTickSpacingRatio) {
		this.majorToMajorTickSpacingRatio = majorToMajorTickSpacingRatio;
		setModel(getModel());
	}

	/**
	 * add a change listener.
	 */
	public void addChangeListener(final ChangeListener listener) {
		// Listeners are attached to the spinner only. Slider moves still reach them because the
		// slider listener writes into the spinner.
		spinner.addChangeListener(listener);
	}

	/**
	 * remove a change listener.
	 */
	public void removeChangeListener(final ChangeListener listener) {
		spinner.removeChangeListener(listener);
	}

	/**
	 * @return all added change listeners.
	 */
	public ChangeListener[] getChangeListeners() {
		return spinner.getChangeListeners();
	}

	/**
	 * @param model the spinner model.
	 * @return a table of ({@link Integer}, {@link Component}) for the labels
	 *         of the {@link JSlider}.
	 */
	protected Dictionary<Integer, Component> getLabelTable(
			final SpinnerNumberModel model) {
		final Dictionary<Integer, Component> result = new Hashtable<Integer,
				Component>();
		final int increment = slider.getMajorTickSpacing();
		// There is one label per major tick, showing the model value at that position. With
		// 0..1000 and spacing 10 the labels read 0, 100, ..., 1000. A spacing of 0 means no major
		// ticks, hence no labels.
		for (int i = SLIDER_MIN; increment > 0 && i <= SLIDER_MAX; i += increment) {
			result.put(i, new JLabel(formatLabelValue((Number)
					convertSliderToSpinnerValue(i))));
		}
		return result;
	}

	/**
	 * @param value the value of the label to format.
	 * @return a string for the corresponding formatted value to display.
	 */
	protected String formatLabelValue(final Number value) {
		// The default locale's format is used, so grouping and decimal separators follow that
		// locale.
		return NumberFormat.getInstance().format(value);
	}

	//========================
	// forwarded slider methods
	//========================

	public boolean getSnapToTicks() {
		return slider.getSnapToTicks();
	}

	public void setSnapToTicks(final boolean b) {
		slider.setSnapToTicks(b);
	}

	public boolean getPaintTicks() {
		return slider.getPaintTicks();
	}

	public void setPaintTicks(final boolean b) {
		slider.setPaintTicks(b);
	}

	public boolean getPaintTrack() {
		return slider.getPaintTrack();
	}

	public void setPaintTrack(final boolean b) {
		slider.setPaintTrack(b);
	}

	public boolean getPaintLabels() {
		return slider.getPaintLabels();
	}

	public void setPaintLabels(final boolean b) {
		slider.setPaintLabels(b);
	}

}
