/*
 * Checks that a cloned crud item and a duplicated catalog entry are edited apart from their
 * originals, and that a JSlinner keeps its model value when its tick spacing ratio changes. Note
 * is the smallest crud item, one text field bound to a text control.
 */
package com.valvivan.application.window.component.crud;

import static org.junit.Assert.assertEquals;

import com.valvivan.application.util.FilePacker;
import com.valvivan.application.window.component.JSlinner;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import org.junit.Test;

/**
 * The framework's field controls and the crud items that they edit.
 */
public class FieldControlsTest {

	public static class Note extends AbstractCrudItem {
		public String text = "";

		@Override
		protected void createFieldControls(JPanel fieldsPanel, ICrudItemControlListener listener) {
			createTextFieldControl(fieldsPanel, "text", "Text");
		}
	}

	/**
	 * Ignores both callbacks; the tests only need some listener in order to create components.
	 */
	private static final ICrudItemControlListener NO_LISTENER = new ICrudItemControlListener() {
		@Override
		public void beforeItemUpdate(AbstractCrudItem item) {
		}

		@Override
		public void itemUpdated(AbstractCrudItem item) {
		}
	};

	@Test
	public void aDuplicatedItemIsEditedAlone() {
		Note original = new Note();
		original.createComponent(NO_LISTENER);
		Note copy = (Note) original.clone();
		copy.createComponent(NO_LISTENER);
		// Each item holds its own control value, so applying the original's changes must give
		// "original", not the value set on the copy.
		original.onFieldControlStateChange("text", "original");
		copy.onFieldControlStateChange("text", "copy");
		original.applyChanges();
		assertEquals("original", original.text);

		FilePacker.Catalog catalog = new FilePacker.Catalog();
		catalog.add(catalog.createItem(FilePacker.TrackCrudItem.class));
		catalog.getUnwrappedList().get(0).size = 4;
		// The duplicate must be a separate entry, so setting its size leaves the first at 4.
		catalog.duplicate(0);
		catalog.getUnwrappedList().get(1).size = 5;
		assertEquals(4, catalog.getUnwrappedList().get(0).size);
		assertEquals(5, catalog.getUnwrappedList().get(1).size);
	}

	/**
	 * Fails after 10 seconds instead of hanging if setting a very small ratio does not return.
	 */
	@Test(timeout = 10000)
	public void slinnerKeepsItsModelValueAndAnyTickSpacing() {
		JSlinner slinner = new JSlinner(new SpinnerNumberModel(123, 0, 1000, 1));
		assertEquals(123, slinner.getValue());
		slinner.setMajorToMajorTickSpacingRatio(0.001f);
		assertEquals(123, slinner.getValue());
	}
}
