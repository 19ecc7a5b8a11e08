package com.valvivan.application.window.component.crud;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.FileUtils;
import com.valvivan.application.util.ImageUtils;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.window.component.JSlinner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base class for crud items whose public fields are edited through field
 * controls.
 */
public abstract class AbstractCrudItem implements Cloneable {

	/**
	 * the panel currently being constructed dealing with the fields of the
	 * configuration.
	 */
	protected JPanel fieldsPanel;

	/**
	 * true while field change events are listened.
	 */
	protected boolean fieldListenerEnabled = true;

	/**
	 * the hash map for the real time values for fields.
	 */
	protected Map<String, Object> fieldRealTimeValueByName = new HashMap<String,
			Object>();

	/**
	 * the map of field controls for each field.
	 */
	protected Map<String, List<Component>> fieldControlsByName = new
			HashMap<String, List<Component>>();

	/**
	 * the apply button.
	 */
	protected JButton applyButton;

	/**
	 * the listener.
	 */
	protected ICrudItemControlListener listener;

	/**
	 * create the field components.
	 */
	protected abstract void createFieldControls(JPanel fieldsPanel,
			ICrudItemControlListener listener);

	/**
	 * @return the names of the public non-static fields.
	 */
	protected String[] getFieldNames() {
		final List<String> result = new ArrayList<String>();
		// getFields returns public fields only, inherited ones included. Static ones are then
		// dropped so they are never edited, applied or persisted.
		for (final Field field : getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				result.add(field.getName());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	public AbstractCrudItem clone() {
		try {
			// Object.clone copies shallowly, so a clone shares the listener and the apply button
			// with this item. It gets real-time value and control maps of its own, so that its
			// edits stay out of this item.
			AbstractCrudItem result = (AbstractCrudItem) super.clone();
			result.fieldRealTimeValueByName = new HashMap<String, Object>();
			result.fieldControlsByName = new HashMap<String, List<Component>>();
			return result;
		} catch (final CloneNotSupportedException e) {
			throw new UnexpectedError(e);
		}
	}

	/**
	 * @return true if the item is currently being modified.
	 */
	public boolean isModifying() {
		// No component has been created yet, so no change can be pending.
		if (applyButton == null) {
			return false;
		}
		return applyButton.isEnabled();
	}

	/**
	 * apply the changes.
	 */
	protected void applyChanges() {
		for (final String fieldName : fieldRealTimeValueByName.keySet()) {
			// Real-time values whose name is not a public non-static field of this class are
			// ignored.
			if (!Arrays.asList(getFieldNames()).contains(fieldName)) {
				continue;
			}
			final Object filedValue = fieldRealTimeValueByName.get
					(fieldName);
			setFieldValue(fieldName, filedValue);
		}
	}

	/**
	 * set the value of the field.
	 */
	protected void setFieldValue(final String fieldName, final Object filedValue) {
		MiscUtils.setFieldValue(this, fieldName, filedValue);
	}

	/**
	 * set the value of the fields to the real time values during the
	 * execution of the given runnable. The original value of the fields is
	 * restore once the runnable is finished.
	 */
	public void withRealTimeValues(final Runnable runnable) {

		// set the value of the indicators to restore
		final Map<String, Object> fieldValueByNameToRestore =
				new HashMap<String, Object>();
		// Only names present both among the real-time values and among the public non-static
		// fields are swapped in.
		for (final String fieldName : fieldRealTimeValueByName.keySet()) {
			if (!Arrays.asList(getFieldNames()).contains(fieldName)) {
				continue;
			}
			// The current value is captured before it is overwritten so that the second loop can
			// put it back.
			fieldValueByNameToRestore.put(fieldName, getFieldValue(fieldName));
			final Object filedValue = fieldRealTimeValueByName.get
					(fieldName);
			setFieldValue(fieldName, filedValue);
		}

		// run runnable
		runnable.run();

		// set the fields values back to their original values.
		for (final String fieldName : fieldRealTimeValueByName.keySet()) {
			// The same key set and filter as the first loop, so exactly the overwritten fields are
			// restored.
			if (!Arrays.asList(getFieldNames()).contains(fieldName)) {
				continue;
			}
			final Object filedValue = fieldValueByNameToRestore.get(fieldName);
			setFieldValue(fieldName, filedValue);
		}
	}

	/**
	 * @return a line containing all the properties of this object.
	 */
	public String writeFields() {
		return MiscUtils.saveFieldValuesLine(getFieldNames(), this);
	}

	/**
	 * load all the properties of this object given the line produced by
	 * {@link #writeFields()}.
	 */
	public void readFields(final String line) {
		MiscUtils.loadFieldValuesLine(line, getFieldNames(), this);
	}

	@Override
	public String toString() {
		return getClass().getName() + "[" + writeFields() + "]";
	}

	/**
	 * @return the value of the field.
	 */
	protected Object getFieldValue(final String name) {
		return MiscUtils.getFieldValue(this, name);
	}

	/**
	 * add a spinner field control.
	 */
	protected JSpinner createSpinnerFieldControl(final JPanel fieldsPanel,
			final String name, final SpinnerNumberModel spinnerNumberModel,
			final String caption) {
		final JSpinner spinner = new JSpinner(spinnerNumberModel);
		labelFieldControl(spinner, caption);
		fieldsPanel.add(spinner);
		final ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				onFieldControlStateChange(name, spinner.getValue());
			}
		};
		spinner.addChangeListener(actionListener);
		// The listener is registered before the initial value is set and is then called
		// explicitly, because setValue fires no event when the value is unchanged. Either way the
		// real-time map gets an entry for the field.
		spinner.setValue(getFieldValue(name));
		actionListener.stateChanged(null);
		// This replaces any controls previously registered under the same name.
		fieldControlsByName.put(name, Arrays.asList(new Component[] {
			spinner
		}));
		return spinner;
	}

	/**
	 * add a slider field control.
	 */
	protected JSlider createSliderFieldControl(final JPanel fieldsPanel,
			final String name, final int minimum, final int maximum,
			final String caption) {
		final JSlider slider = new JSlider();
		labelFieldControl(slider, caption);
		slider.setMaximum(maximum);
		slider.setMinimum(minimum);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setMajorTickSpacing(10);
		slider.setMinorTickSpacing(1);
		fieldsPanel.add(slider);
		final ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// The caption shows the current value as "caption: value".
				labelFieldControl(slider, caption + ": " + slider
						.getValue());
				onFieldControlStateChange(name, slider.getValue());
			}
		};
		slider.addChangeListener(actionListener);
		// The field must hold an Integer or int, or this cast fails.
		slider.setValue((Integer) getFieldValue(name));
		actionListener.stateChanged(null);
		fieldControlsByName.put(name, Arrays.asList(new Component[] {
			slider
		}));
		return slider;
	}

	/**
	 * add a slinner field control.
	 */
	protected JSlinner createSlinnerFieldControl(final JPanel fieldsPanel,
			final String name, final int minimum, final int maximum,
			final String caption) {
		// The initial model value is the minimum and the step is 1. The field's own value replaces
		// it once the control is built.
		return createSlinnerFieldControl(fieldsPanel, name,
				new SpinnerNumberModel(minimum, minimum, maximum, 1), caption);
	}

	/**
	 * add a slinner field control.
	 */
	protected JSlinner createSlinnerFieldControl(final JPanel fieldsPanel,
			final String name, final SpinnerNumberModel spinnerNumberModel,
			final String caption) {
		final JSlinner slinner = new JSlinner(spinnerNumberModel) {

			private static final long serialVersionUID = 1L;

			@Override
			protected JSpinner createSpinner() {
				// This is invoked from the JSlinner constructor, so it must not depend on state of
				// this anonymous subclass. The width is fixed to nine standard characters and the
				// preferred height is kept.
				final JSpinner result = super.createSpinner();
				result.setPreferredSize(new Dimension(MiscUtils
						.getStandardCharacterWidth
						(result) * 9, result.getPreferredSize().height));
				return result;
			}

		};
		labelFieldControl(slinner, caption);
		slinner.setPaintTicks(true);
		fieldsPanel.add(slinner);
		final ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				onFieldControlStateChange(name, slinner.getValue());
			}
		};
		slinner.addChangeListener(actionListener);
		// The value goes into the inner spinner, which also moves the slider through its own
		// listener.
		slinner.setValue(getFieldValue(name));
		actionListener.stateChanged(null);
		fieldControlsByName.put(name, Arrays.asList(new Component[] {
			slinner
		}));
		return slinner;
	}

	/**
	 * add a color picker field control.
	 */
	protected JButton createColorPickerFieldControl(final JPanel fieldsPanel,
			final String name, final String caption) {
		// The list holds, in order, a spacer label, the button and a second spacer label.
		fieldControlsByName.put(name, new ArrayList<Component>());
		final JButton button = new JButton(" " + caption + "... ")
		{

			private static final long serialVersionUID = 1L;

			@Override
			public void setBackground(final Color bg) {
				super.setBackground(bg);
				setForeground(ImageUtils.getDistantColor(bg));
				setBorder(BorderFactory.createTitledBorder(""));
			}
		};
		JLabel separator = new JLabel(" ");
		fieldsPanel.add(separator);
		fieldControlsByName.get(name).add(separator);
		fieldsPanel.add(button);
		fieldControlsByName.get(name).add(button);
		separator = new JLabel(" ");
		fieldsPanel.add(separator);
		fieldControlsByName.get(name).add(separator);
		final ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// The button's background is the state of this control, and that color is the
				// value reported.
				onFieldControlStateChange(name, button.getBackground());
			}
		};
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Color newColor = JColorChooser.showDialog
						(fieldsPanel, T.t("Choose a color"), button
								.getBackground());
				// null means the chooser was cancelled, and the value is left unchanged.
				if (newColor != null) {
					MiscUtils.setCrossLookAndFeelBackground(button, newColor);
					actionListener.stateChanged(null);
				}
			}
		});
		MiscUtils.setCrossLookAndFeelBackground(button, (Color)
				getFieldValue(name));
		actionListener.stateChanged(null);
		return button;
	}

	/**
	 * @param fieldsPanel the panel to add the button to.
	 * @param name of the field.
	 * @param extensions for files to pick.
	 * @param directory the directory against which file paths without a
	 *            parent are resolved.
	 * @param caption the label of the field.
	 */
	protected JButton createFilePathFieldControl(
			final JPanel fieldsPanel, final String name,
			final String[] extensions, final File directory,
			final String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption,
				fieldsPanel));
		// This is placeholder text for an empty path, padded so the button keeps a usable width.
		// It is always reported as the empty string, never as this text.
		final String EMPTY = "                        ...                        ";
		final JButton button = new JButton(EMPTY);
		button.setMaximumSize(new Dimension(Integer.MAX_VALUE, button
				.getMaximumSize().height));
		fieldsPanel.add(button);
		fieldControlsByName.get(name).add(button);
		final ChangeListener actionListener = new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				String value = button.getText();
				if (value.equals(EMPTY)) {
					value = "";
				}
				onFieldControlStateChange(name, value);
			}
		};
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				String currentFilePath = button.getText();
				if (EMPTY.equals(currentFilePath)) {
					currentFilePath = "";
				}
				currentFilePath = expandFilePath(currentFilePath);
				// A bare file name is resolved against the directory only to position the chooser.
				// The resolved path is not stored.
				if (new File(currentFilePath).getParent() == null && directory
						!= null) {
					currentFilePath = new File(directory, currentFilePath)
							.getPath();
				}
				final File currentFile = currentFilePath.length() == 0 ? null
						: new File(currentFilePath);
				String filePath;
				filePath = FileUtils.askFilePath(fieldsPanel,
						T.t("Indicate"), extensions, currentFile);
				if (filePath != null) {
					// The chosen path is stored in abstract form, and expandFilePath converts it
					// back before the chooser opens.
					filePath = abstractFilePath(filePath);
					button.setText(filePath);
					actionListener.stateChanged(null);
				}
			}
		});
		// The field must hold a String. An empty string shows the placeholder instead.
		button.setText((String) getFieldValue(name));
		if (button.getText().length() == 0) {
			button.setText(EMPTY);
		}
		actionListener.stateChanged(null);
		return button;
	}

	/**
	 * @return the abstract version of the given file path. By default, this
	 *         returns the given file path unchanged.
	 */
	protected String abstractFilePath(final String filePath) {
		return filePath;
	}

	/**
	 * @param filePath to expand.
	 * @return the expanded version of the given file path. By default, this
	 *         returns the given file path unchanged.
	 */
	protected String expandFilePath(final String filePath) {
		return filePath;
	}

	/**
	 * Set a label for a component.
	 */
	protected void labelFieldControl(final JComponent c, final String name) {
		c.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), name));
	}

	/**
	 * add a check field control.
	 */
	protected JCheckBox createCheckBoxFieldControl(final JPanel fieldsPanel,
			final String name, final String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		final JCheckBox checkBox = new JCheckBox(caption);
		final ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onFieldControlStateChange(name, checkBox.isSelected());
			}

		};
		checkBox.addActionListener(actionListener);
		fieldsPanel.add(checkBox);
		fieldControlsByName.get(name).add(checkBox);
		checkBox.setSelected((Boolean) getFieldValue(name));
		// setSelected fires no ActionEvent, so the listener is called directly to record the
		// initial value.
		actionListener.actionPerformed(null);
		return checkBox;
	}

	/**
	 * @return a label.
	 */
	protected JLabel createLabel(final String string) {
		final JLabel result = new JLabel(string);

		// center the label horizontally in its container
		result.setAlignmentX(Component.CENTER_ALIGNMENT);

		// return label
		return result;
	}

	/**
	 * add a label for a field control.
	 */
	protected JLabel addFieldLabel(final String caption, final JPanel
			fieldsPanel) {
		final JLabel label = createLabel(caption + ":");
		label.setHorizontalTextPosition(SwingConstants.LEFT);
		fieldsPanel.add(label);
		lockSize(label, false, true);
		return label;
	}

	/**
	 * lock the size of the given component.
	 */
	protected void lockSize(final Component c, final boolean lockWidth,
			final boolean lockHeight) {
		final Dimension size = c.getPreferredSize();
		if (!lockWidth) {
			size.width = Integer.MAX_VALUE;
		}
		if (!lockHeight) {
			size.height = Integer.MAX_VALUE;
		}
		c.setMaximumSize(size);
	}

	/**
	 * add a textfield field control.
	 */
	protected JTextField createTextFieldControl(
			final JPanel fieldsPanel, final String name, final String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption,
				fieldsPanel));
		final JTextField field = new JTextField();
		fieldsPanel.add(field);
		fieldControlsByName.get(name).add(field);
		lockSize(field, false, true);
		final DocumentListener listener = new DocumentListener() {

			@Override
			public void removeUpdate(final DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				stateChanged();
			}

			private void stateChanged() {
				onFieldControlStateChange(name, field.getText());
			}
		};
		field.getDocument().addDocumentListener(listener);
		// setText fires no document event when the text is unchanged, so the listener is called
		// once more to be sure the value is recorded.
		field.setText((String) getFieldValue(name));
		listener.changedUpdate(null);
		return field;
	}

	/**
	 * add a textarea field control.
	 */
	protected JTextArea createMultilineTextFieldControl(
			final JPanel fieldsPanel, final String name, final String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption,
				fieldsPanel));
		final JTextArea field = new JTextArea();
		fieldsPanel.add(field);
		fieldControlsByName.get(name).add(field);
		final DocumentListener listener = new DocumentListener() {
			@Override
			public void removeUpdate(final DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				stateChanged();
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				stateChanged();
			}

			private void stateChanged() {
				onFieldControlStateChange(name, field.getText());
			}
		};
		field.getDocument().addDocumentListener(listener);
		field.setText((String) getFieldValue(name));
		listener.changedUpdate(null);
		return field;
	}

	/**
	 * add a combo box field control.
	 */
	protected JComboBox<Object> createChoiceFieldControl(
			final JPanel fieldsPanel, final String name,
			final Object[] choices, String[] choiceCaptions,
			final String caption) {
		fieldControlsByName.put(name, new ArrayList<Component>());
		fieldControlsByName.get(name).add(addFieldLabel(caption,
				fieldsPanel));
		// The box displays the captions while the reported value is the choice at the same index.
		// Both arrays must therefore be parallel and of equal length.
		final JComboBox<Object> comboBox = new JComboBox<Object>(choiceCaptions);
		fieldsPanel.add(comboBox);
		fieldControlsByName.get(name).add(comboBox);
		final ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final Object value = choices[comboBox
						.getSelectedIndex()];
				onFieldControlStateChange(name, value);
			}
		};
		comboBox.addActionListener(actionListener);
		final Object currentvalue = getFieldValue(name);
		// indexOf compares with equals, so the field's current value must equal one of the
		// choices.
		final int currentvalueIndex = Arrays.asList(choices).indexOf(
				currentvalue);
		comboBox.setSelectedIndex(currentvalueIndex);
		actionListener.actionPerformed(null);
		return comboBox;
	}

	/**
	 * called when the apply button has been activated.
	 */
	protected void onApplyRequested(final ICrudItemControlListener listener) {

		// call before item update
		listener.beforeItemUpdate(this);

		// apply changes
		applyChanges();

		// changes are no longer pending
		applyButton.setEnabled(false);
		// This runs after applyChanges, so beforeItemUpdate saw the old field values and
		// itemUpdated sees the new ones. A fresh button's border restores the default look,
		// removing the red pending marker.
		applyButton.setBorder(new JButton().getBorder());

		// call item modified
		listener.itemUpdated(this);

	}

	/**
	 * apply the change carried by the field.
	 */
	protected void onFieldControlStateChange(final String fieldName,
			final Object value) {

		// save value to field
		fieldRealTimeValueByName.put(fieldName, value);

		// if listening to field updates
		if (fieldListenerEnabled) {

			// enable apply button
			applyButton.setEnabled(true);
			// The value is recorded even while listening is off, so initial values reach the map.
			// A 3-pixel red frame around the normal border then marks pending changes; applyButton
			// must already exist here.
			applyButton.setBorder(BorderFactory.createCompoundBorder
					(BorderFactory.createLineBorder(Color.RED, 3),
							new JButton().getBorder()));

		}
	}

	/**
	 * @return a panel containing the apply button and the field controls.
	 */
	public Component createComponent(final ICrudItemControlListener listener) {
		// Field listening is switched off while the controls are built, because each control
		// reports its initial value on creation. Otherwise the apply button would light up before
		// any edit.
		this.listener = listener;

		// disable field listener to prevent from modifying the field value which are being read.
		fieldListenerEnabled = false;

		// set layout
		fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS));

		// add apply button
		applyButton = new JButton(T.t("Apply"));
		fieldsPanel.add(applyButton);
		// The button starts disabled: nothing is pending until a field control reports a change.
		applyButton.setEnabled(false);
		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onApplyRequested(listener);
			}
		});

		// create properties panel
		final JPanel customFieldsPanel = new JPanel();
		// The field controls go into a scroll pane so that long forms stay reachable.
		fieldsPanel.add(new JScrollPane(customFieldsPanel));
		customFieldsPanel.setLayout(new BoxLayout(customFieldsPanel,
				BoxLayout.Y_AXIS));
		customFieldsPanel.setBorder(BorderFactory.createCompoundBorder
				(BorderFactory.createLoweredBevelBorder(), BorderFactory
						.createEmptyBorder(10, 10, 10, 10)));

		// populate fields panel
		createFieldControls(customFieldsPanel, listener);

		// re-enable field listener
		fieldListenerEnabled = true;

		// return fields panel
		return fieldsPanel;
	}

}
