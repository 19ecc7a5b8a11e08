/*
 * Shows the item list with action buttons on the left and the selected item's editor on the right
 * of a split pane. Each button handler checks its preconditions, calls beforeListStateChangeAction
 * and changes the model with listExplicitSelectionChange set to false. The model's events come
 * back through the IListener methods, which move the JList selection and call onSelectionChange
 * and onListStateChange. onSelectionChange rebuilds the editor for the selected item and, when the
 * user changes the selection, first asks to apply or discard pending edits. The model is created
 * lazily by getModel, which also registers the panel and attaches the list.
 */
package com.valvivan.application.window.component.crud;

import com.valvivan.application.error.Assertion;
import com.valvivan.application.error.StandardError;
import com.valvivan.application.translation.T;
import com.valvivan.application.util.FileUtils;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class AbstractCrudPanel extends JSplitPane implements
		ICrudItemControlListener, AbstractCrudModel.IListener {
	private static final long serialVersionUID = 1L;
	private JList<Object> listControl;
	/**
	 * Set to false while a handler changes the model, so selection moves caused by that change
	 * skip the pending-edits prompt.
	 */
	private boolean listExplicitSelectionChange = true;
	/**
	 * Selection index seen by the last onSelectionChange; used to detect a real change and to
	 * restore the selection when the user cancels.
	 */
	private int lastListSelection = -1;
	/**
	 * Switched off while the selection is being restored, so the selection event that this causes
	 * is ignored.
	 */
	private boolean listSelectionHandlingEnabled = true;
	/**
	 * Item whose editor is currently shown on the right.
	 */
	private AbstractCrudItem current;
	private Component currentComponent;
	private JPanel fieldsPanelContainer;
	private JButton addButton;
	private JButton deleteButton;
	private JButton duplicateButton;
	private JButton clearButton;
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton importButton;
	private JButton exportButton;
	private AbstractCrudModel model;
	private JPanel buttonPanel;

	/**
	 * Builds only the widgets; the model does not exist until getModel or connectToModel is
	 * called.
	 */
	public AbstractCrudPanel(String listTitle) {
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout(0, 0));
		JLabel listLabel = new JLabel(listTitle);
		listLabel.setHorizontalAlignment(SwingConstants.CENTER);
		listPanel.add(listLabel, BorderLayout.NORTH);

		listControl = createListControl();
		listControl.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				onSelectionChange();
			}
		});
		JScrollPane listControlScrolledContainer = new JScrollPane(listControl);
		listPanel.add(listControlScrolledContainer, BorderLayout.CENTER);

		JPanel buttonPanelContainer = new JPanel();
		listPanel.add(buttonPanelContainer, BorderLayout.WEST);
		buttonPanelContainer.setLayout(new BorderLayout());

		buttonPanel = new JPanel();
		// Zero rows and one column stacks the buttons vertically in one column, however many there
		// are.
		buttonPanel.setLayout(new GridLayout(0, 1));
		// Placing the grid at the north of a BorderLayout keeps the buttons at their preferred
		// height instead of stretching them down the panel.
		buttonPanelContainer.add("North", buttonPanel);
		addButton = new JButton(T.t("Add"));
		buttonPanel.add(addButton);
		addButton.setToolTipText(T.t("Add an item"));
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addButtonPressed();
			}
		});

		deleteButton = new JButton(T.t("Delete"));
		buttonPanel.add(deleteButton);
		deleteButton.setToolTipText(T.t("Delete the item"));
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteButtonPressed();
			}
		});

		duplicateButton = new JButton(T.t("Duplicate"));
		buttonPanel.add(duplicateButton);
		duplicateButton.setToolTipText(T.t("Duplicate the item"));
		duplicateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				duplicateButtonPressed();
			}
		});

		clearButton = new JButton(T.t("Clear"));
		buttonPanel.add(clearButton);
		clearButton.setToolTipText(T.t("Delete all the items"));
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearButtonPressed();
			}
		});

		moveUpButton = new JButton(T.t("Move up"));
		buttonPanel.add(moveUpButton);
		moveUpButton.setToolTipText(T.t("Move the item up"));
		moveUpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveUpButtonPressed();
			}
		});

		moveDownButton = new JButton(T.t("Move down"));
		buttonPanel.add(moveDownButton);
		moveDownButton.setToolTipText(T.t("Move the item down"));
		moveDownButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveDownButtonPressed();
			}
		});

		importButton = new JButton(T.t("Import..."));
		buttonPanel.add(importButton);
		importButton.setToolTipText(T.t("Import the list"));
		importButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importButtonPressed();
			}
		});
		exportButton = new JButton(T.t("Export..."));
		buttonPanel.add(exportButton);
		exportButton.setToolTipText(T.t("Export the list"));
		exportButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportButtonPressed();
			}
		});

		fieldsPanelContainer = new JPanel();
		fieldsPanelContainer.setLayout(new BorderLayout());
		fieldsPanelContainer.setPreferredSize(new Dimension(100, 100));
		// Zero minimum sizes on both sides let the divider be dragged all the way across.
		fieldsPanelContainer.setMinimumSize(new Dimension(0, 0));

		this.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		this.setLeftComponent(listPanel);
		listPanel.setMinimumSize(new Dimension(0, 0));
		setRightComponent(fieldsPanelContainer);
		setMinimumSize(new Dimension(10, 10));
		// Extra width is split evenly between the list and the editor.
		setResizeWeight(0.5);
		setDividerLocation(0.5);
	}

	/**
	 * Forces the lazy model creation so the list is filled and events are received before the
	 * first use.
	 */
	public void connectToModel() {
		getModel();
	}

	public Icon getIcon(AbstractCrudItem item) {
		return null;
	}

	/**
	 * By default a row shows the item's serialized line.
	 */
	public String getLabelText(AbstractCrudItem item) {
		return getModel().serialize(item);
	}

	public AbstractCrudItem getCurrentCrudItem() {
		return current;
	}

	/**
	 * Selects and scrolls to the new row, then calls onSelectionChange directly as well, so the
	 * editor is rebuilt even if no selection event fires.
	 */
	@Override
	public void added(int index) {
		listControl.setSelectedIndex(index);
		listControl.ensureIndexIsVisible(index);
		onSelectionChange();
		onListStateChange();
	}

	/**
	 * Runs once: the panel registers as a listener and the JList gets the model's list, so later
	 * calls return the same model.
	 */
	public AbstractCrudModel getModel() {
		if (model == null) {
			model = createModel();
			model.getListeners().add(AbstractCrudPanel.this);
			model.conectTo(listControl);
		}
		return model;
	}

	protected abstract AbstractCrudModel createModel();

	public JPanel getButtonPanel() {
		return buttonPanel;
	}

	public JButton getAddButton() {
		return addButton;
	}

	public JButton getDeleteButton() {
		return deleteButton;
	}

	public JButton getDuplicateButton() {
		return duplicateButton;
	}

	public JButton getClearButton() {
		return clearButton;
	}

	public JButton getMoveUpButton() {
		return moveUpButton;
	}

	public JButton getMoveDownButton() {
		return moveDownButton;
	}

	public JButton getImportButton() {
		return importButton;
	}

	public JButton getExportButton() {
		return exportButton;
	}

	/**
	 * Yes applies the edits and No discards them, and both return true; Cancel or closing the
	 * dialog returns false so the caller aborts.
	 */
	public boolean userFinalizedPendingModications(AbstractCrudItem current) {
		int response = JOptionPane
				.showConfirmDialog(
						listControl,
						T.t("You did not apply the last changes.\nApply now?\n(Otherwise these changes will be lost)"),
						T.t("Pending Modifications"),
						JOptionPane.YES_NO_CANCEL_OPTION);
		if (response == JOptionPane.YES_OPTION) {
			current.onApplyRequested(this);
			return true;
		} else if (response == JOptionPane.NO_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Captions are collected in getItemTypes order, so the chosen caption's position maps back to
	 * its type; returns null when the dialog is cancelled.
	 */
	protected Class<? extends AbstractCrudItem> askType() {
		List<Object> options = new ArrayList<>();
		for (Class<? extends AbstractCrudItem> t : getModel().getItemTypes()) {
			options.add(getModel().getItemTypeCaption(t));
		}
		String option = (String) JOptionPane.showInputDialog(this,
				T.t("Choose the item type:"), T.t("Type Selection"),
				JOptionPane.QUESTION_MESSAGE, null, options.toArray(),
				options.get(0));
		if (option == null) {
			return null;
		}
		int index = options.indexOf(option);
		return getModel().getItemTypes()[index];
	}

	/**
	 * Pending edits are settled first, and the type dialog is skipped when only one type exists.
	 * The new item goes just after the selected row, e.g. selection 2 inserts at 3; with no
	 * selection, -1 is passed on and the model appends at the end.
	 */
	protected void addButtonPressed() {
		if ((current != null) && current.isModifying()) {
			if (!userFinalizedPendingModications(current)) {
				return;
			}
		}
		Class<? extends AbstractCrudItem> itemType;
		if (getModel().getItemTypes().length == 1) {
			itemType = getModel().getItemTypes()[0];
		} else {
			itemType = askType();
			if (itemType == null) {
				return;
			}
		}
		beforeListStateChangeAction();
		AbstractCrudItem newItem = getModel().createItem(itemType);
		listExplicitSelectionChange = false;
		if (listControl.getSelectedIndex() == -1) {
			getModel().add(listControl.getSelectedIndex(), newItem);
		} else {
			getModel().add(listControl.getSelectedIndex() + 1, newItem);
		}
		listExplicitSelectionChange = true;
	}

	/**
	 * Nothing changes unless the user confirms with OK.
	 */
	protected void clearButtonPressed() {
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this,
				T.t("Do you really want to delete all the items?"),
				T.t("Confirmation"), JOptionPane.OK_CANCEL_OPTION)) {
			return;
		}
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().clear();
		listExplicitSelectionChange = true;
	}

	@Override
	public void cleared() {
		onSelectionChange();
		onListStateChange();
	}

	/**
	 * Needs a selected row, and then an OK confirmation.
	 */
	protected void deleteButtonPressed() {
		if (listControl.getSelectedIndex() < 0) {
			return;
		}
		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(this,
				T.t("Do you really want to delete the item?"),
				T.t("Confirmation"), JOptionPane.OK_CANCEL_OPTION)) {
			return;
		}
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().delete(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	/**
	 * Selects the row before the removed one, e.g. deleting row 3 selects row 2.
	 */
	@Override
	public void deleted(int index) {
		listControl.setSelectedIndex(index - 1);
		onSelectionChange();
		onListStateChange();
	}

	/**
	 * A cancelled dialog returns without saving; a write failure is rethrown as StandardError.
	 */
	protected void exportButtonPressed() {
		String filePath = FileUtils.askFilePath(this, T.t("Save"),
				new String[] { getFileNameExtension() }, null);
		if (filePath == null) {
			return;
		}
		String modelString = getModel().save();
		try {
			FileUtils.write(new File(filePath), modelString, false);
		} catch (Exception e) {
			throw new StandardError(e.toString(), e);
		}
	}

	/**
	 * Extension offered by the import and export file dialogs; subclasses may change it.
	 */
	protected String getFileNameExtension() {
		return "txt";
	}

	/**
	 * The file is read before the list changes, so a read failure leaves it untouched. Imported
	 * items are inserted at the selected index and push the selected row down, e.g. selection 2
	 * puts them at 2, 3 and so on; with no selection they are appended.
	 */
	protected void importButtonPressed() {
		String filePath = FileUtils.askFilePath(this, T.t("Open"),
				new String[] { getFileNameExtension() }, null);
		if (filePath == null) {
			return;
		}
		String modelString;
		try {
			modelString = FileUtils.read(new File(filePath));
		} catch (Exception e) {
			throw new StandardError(e.toString(), e);
		}
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().load(modelString, true, listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	/**
	 * List state is refreshed before the editor is rebuilt for the new selection.
	 */
	@Override
	public void batchChange() {
		onListStateChange();
		onSelectionChange();
	}

	public AbstractCrudItem getSelected() {
		if (listControl.getSelectedIndex() < 0) {
			return null;
		}
		return getModel().getList().get(
				listControl.getSelectedIndex());
	}

	/**
	 * Null clears the selection; any other element must already be in the model, which the
	 * assertion checks.
	 */
	public void setSelected(AbstractCrudItem element) {
		if (element == null) {
			listControl.clearSelection();
		} else {
			final int index = getModel().getList().indexOf(element);
			Assertion.check(new Assertion.Predicate() {
				@Override
				protected boolean isTrue() {
					return index >= 0;
				}
			});
			listControl.setSelectedIndex(index);
		}
	}

	/**
	 * Needs a selected row, and any pending edits are settled before cloning so the copy reflects
	 * the applied state.
	 */
	protected void duplicateButtonPressed() {
		if (listControl.getSelectedIndex() < 0) {
			return;
		}
		if ((current != null) && current.isModifying()) {
			if (!userFinalizedPendingModications(current)) {
				return;
			}
		}
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().duplicate(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	@Override
	public void duplicated(int index) {
		listControl.setSelectedIndex(index);
		onSelectionChange();
		onListStateChange();
	}

	/**
	 * Returns without a selection or when the last row is selected, because the model cannot move
	 * the last row further down.
	 */
	protected void moveDownButtonPressed() {
		if (listControl.getSelectedIndex() < 0) {
			return;
		}
		if (listControl.getSelectedIndex() == getModel().getList().size() - 1) {
			return;
		}
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().moveDown(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	/**
	 * Moving the selection to the new index fires a selection event, which rebuilds the editor, so
	 * onSelectionChange is not called here.
	 */
	@Override
	public void movedDown(int index) {
		listControl.setSelectedIndex(index);
		onListStateChange();
	}

	/**
	 * The <= 0 test covers both no selection (-1) and the first row, which cannot move up.
	 */
	protected void moveUpButtonPressed() {
		if (listControl.getSelectedIndex() <= 0) {
			return;
		}
		beforeListStateChangeAction();
		listExplicitSelectionChange = false;
		getModel().moveUp(listControl.getSelectedIndex());
		listExplicitSelectionChange = true;
	}

	@Override
	public void movedUp(int index) {
		listControl.setSelectedIndex(index);
		onListStateChange();
	}

	/**
	 * Called by the item editor before it changes the item, so the same hook runs as for list
	 * changes.
	 */
	@Override
	public void beforeItemUpdate(AbstractCrudItem item) {
		beforeListStateChangeAction();
	}

	/**
	 * Writing the item back redraws its row and fires updated, so onListStateChange runs once from
	 * updated and once more here.
	 */
	@Override
	public void itemUpdated(AbstractCrudItem item) {
		getModel().notifyUpdate(item);
		onListStateChange();
	}

	@Override
	public void updated(int index) {
		onListStateChange();
	}

	/**
	 * The prompt only appears for a selection change made by the user to a different row while the
	 * shown item has unapplied edits. On cancel, the previous row is reselected with handling
	 * switched off and the method returns, so the editor stays as it was. Otherwise the old editor
	 * is removed, a new one is built from the selected item, and validate lays it out.
	 */
	protected void onSelectionChange() {
		if (!listSelectionHandlingEnabled) {
			return;
		}
		if (listExplicitSelectionChange) {
			if (listControl.getSelectedIndex() != lastListSelection) {
				if ((current != null) && current.isModifying()) {
					if (!userFinalizedPendingModications(current)) {
						listSelectionHandlingEnabled = false;
						listControl.setSelectedIndex(lastListSelection);
						listSelectionHandlingEnabled = true;
						return;
					}
				}
			}
		}
		current = null;
		if (listControl.getSelectedIndex() >= 0) {
			current = getModel().getList().get(
					listControl.getSelectedIndex());
		}
		if (currentComponent != null) {
			fieldsPanelContainer.remove(currentComponent);
			currentComponent = null;
			fieldsPanelContainer.repaint();
		}
		if (current != null) {
			currentComponent = current.createComponent(this);
			fieldsPanelContainer.add(currentComponent);
		}
		fieldsPanelContainer.validate();
		lastListSelection = listControl.getSelectedIndex();
	}

	/**
	 * Hook run before each model change made from the buttons, the import or the editor.
	 */
	protected abstract void beforeListStateChangeAction();

	/**
	 * Hook run after the list or an item has changed.
	 */
	protected abstract void onListStateChange();

	/**
	 * Single selection keeps getSelectedIndex the only index that the handlers act on.
	 */
	protected JList<Object> createListControl() {
		JList<Object> result = new JList<>();
		result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		result.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(
					JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);

				AbstractCrudItem item = (AbstractCrudItem) value;

				label.setText(getLabelText(item));

				label.setIcon(AbstractCrudPanel.this.getIcon(item));

				// Truncating to 100 characters before escaping means entities are never cut in
				// half; escaping before the tags are added stops item text from being read as
				// markup.
				label.setText(TextUtils.truncateNicely(label.getText(), 100));

				label.setText(TextUtils.escapeHTML(label.getText()));

				Color labelBackground;
				Color labelForeground;
				if (isSelected) {
					labelBackground = UIManager
							.getColor("Tree.selectionBackground");
					labelForeground = UIManager
							.getColor("Tree.selectionForeground");
				} else if (index % 2 == 0) {
					labelBackground = UIManager.getColor("Table.background");
					labelForeground = UIManager.getColor("Table.foreground");
				} else {
					labelBackground = UIManager
							.getColor("TableHeader.background");
					labelForeground = UIManager
							.getColor("TableHeader.foreground");
				}
				label.setBackground(labelBackground);
				// With HTML text the foreground is set through a font tag instead of
				// setForeground.
				label.setText("<font color=\""
						+ MiscUtils.toHTML(labelForeground) + "\">"
						+ label.getText() + "</font>");

				// The hook sees the text already escaped and coloured but before the final html
				// wrapper, so it can append more markup.
				decorateItemEntryLabel(list, item, index, isSelected,
						cellHasFocus, label);

				label.setText("<html>" + label.getText() + "</html>");

				return label;
			}
		});
		return result;
	}

	/**
	 * Does nothing by default; subclasses can change the label before the html wrapper is added.
	 */
	protected void decorateItemEntryLabel(JList<?> list, AbstractCrudItem item, int index, boolean isSelected, boolean cellHasFocus, JLabel label) {
	}
}
