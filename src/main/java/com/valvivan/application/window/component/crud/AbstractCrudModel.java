/*
 * Keeps an ordered list of items in a Swing DefaultListModel, converts it to and from text with
 * one "[type-name]: fields" line per item, and reports every edit to registered listeners. Each
 * mutating method changes listModel first and then calls notifier, which forwards the event to
 * every listener in registration order, so listeners already see the new state. Whole-list
 * replacements (load, setList) fire one batchChange instead of per-item events. conectTo hands the
 * same listModel to a JList, so the view redraws from it directly.
 */
package com.valvivan.application.window.component.crud;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JList;

public abstract class AbstractCrudModel {
	interface IListener {
		void added(int index);

		void batchChange();

		void cleared();

		void deleted(int index);

		void duplicated(int index);

		void movedDown(int index);

		void movedUp(int index);

		void updated(int index);
	}

	private DefaultListModel<Object> listModel = new DefaultListModel<Object>();
	private List<IListener> listeners = new ArrayList<IListener>();
	/**
	 * Fans each event out to the live listeners list in order; anything added through
	 * getListeners() receives events from then on.
	 */
	private IListener notifier = new IListener() {
		@Override
		public void added(int index) {
			for (IListener l : listeners) {
				l.added(index);
			}
		}

		@Override
		public void batchChange() {
			for (IListener l : listeners) {
				l.batchChange();
			}
		}

		@Override
		public void cleared() {
			for (IListener l : listeners) {
				l.cleared();
			}
		}

		@Override
		public void deleted(int index) {
			for (IListener l : listeners) {
				l.deleted(index);
			}
		}

		@Override
		public void duplicated(int index) {
			for (IListener l : listeners) {
				l.duplicated(index);
			}
		}

		@Override
		public void movedDown(int index) {
			for (IListener l : listeners) {
				l.movedDown(index);
			}
		}

		@Override
		public void movedUp(int index) {
			for (IListener l : listeners) {
				l.movedUp(index);
			}
		}

		@Override
		public void updated(int index) {
			for (IListener l : listeners) {
				l.updated(index);
			}
		}
	};
	/**
	 * Returns the live list itself, not a copy; registering a listener means adding to it.
	 */
	public List<IListener> getListeners() {
		return listeners;
	}
	
	/**
	 * Builds a new snapshot on each call, so changing the returned list does not change the model;
	 * callers that need an index re-read it.
	 */
	public List<AbstractCrudItem> getList() {
		List<AbstractCrudItem> list = new ArrayList<AbstractCrudItem>();
		for (int i = 0; i < listModel.getSize(); i++) {
			list.add((AbstractCrudItem) listModel.get(i));
		}
		return list;
	}

	/**
	 * Reverses getItemName by turning '-' back into '$' before loading the class; an unknown name
	 * becomes a StandardError.
	 */
	public Class<? extends AbstractCrudItem> getItemType(String typeName) {
		try {
			return (Class<? extends AbstractCrudItem>)Class.forName(typeName.replace('-', '$'));
		} catch (ClassNotFoundException e) {
			throw new StandardError(e.toString(), e);
		}
	}

	// '$' of nested class names is written as '-' in the serialized text
	public String getItemName(Class<? extends AbstractCrudItem> c) {
		return c.getName().replace('$', '-');
	}

	/**
	 * Caption shown in the type-choice dialog; defaults to the serialized name.
	 */
	public String getItemTypeCaption(Class<? extends AbstractCrudItem> c) {
		return getItemName(c);
	}

	protected abstract Class<? extends AbstractCrudItem>[] getItemTypes();

	public void load(String s) {
		load(s, false, 0);
	}
	
	/**
	 * All non-empty lines are parsed before the list is touched, so one bad line throws and leaves
	 * the list unchanged. An index of -1 means the end: with 3 items and two parsed lines, they go
	 * to 3 and 4. Incrementing index keeps the file's line order.
	 */
	public void load(String s, boolean append, int index) {
		List<AbstractCrudItem> items = new ArrayList<>();
		for (String line : TextUtils.splitLines(s)) {
			if (line.length() > 0) {
				items.add(deserialize(line));
			}
		}
		if (!append) {
			listModel.clear();
		}
		if (index == -1) {
			index = listModel.getSize();
		}
		for (AbstractCrudItem item : items) {
			listModel.add(index, item);
			index++;
		}
		notifier.batchChange();
	}

	/**
	 * Lines are joined with "\n" and have no trailing newline; an empty list gives an empty
	 * string.
	 */
	public String save() {
		List<AbstractCrudItem> list = getList();
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			AbstractCrudItem f = list.get(i);
			if (i > 0) {
				result.append("\n");
			}
			result.append(serialize(f));
		}
		return result.toString();
	}

	public void setList(List<AbstractCrudItem> items) {
		listModel.clear();
		for (AbstractCrudItem item : items) {
			listModel.addElement(item);
		}
		notifier.batchChange();
	}

	public String serialize(AbstractCrudItem item) {
		String s = "[" + getItemName(item.getClass()) + "]: "
				+ item.writeFields();
		return s;
	}

	@SuppressWarnings("unchecked")
	public AbstractCrudItem deserialize(String line) {
		// Builds an alternation of the registered type names, e.g. types a.B and a.C$D give
		// \s*\[(a.B|a.C-D)\]:\s*(.+), so only registered types are accepted and group 2 holds
		// everything after the colon.
		StringBuilder patternBuilder = new StringBuilder();
		patternBuilder.append("\\s*\\[(");
		int iType = 0;
		for (Class<? extends AbstractCrudItem> t : getItemTypes()) {
			if (iType > 0) {
				patternBuilder.append("|");
			}
			patternBuilder.append(getItemName(t));
			iType++;
		}
		patternBuilder.append(")\\]:\\s*(.+)");
		Pattern pattern = Pattern.compile(patternBuilder.toString());
		Matcher matcher = pattern.matcher(line);
		if (!matcher.matches()) {
			throw new StandardError("Invalid "
					+ getClass().getSimpleName() + " line format: '" + line
					+ "'. Does not match '" + patternBuilder.toString() + "'");
		}
		String typeName = matcher.group(1);
		String valuesString = matcher.group(2);
		Class<? extends AbstractCrudItem> c = getItemType(typeName);
		// The item is created blank through createItem and then filled by readFields from the text
		// after the colon.
		AbstractCrudItem item = createItem((Class<? extends AbstractCrudItem>)c);
		item.readFields(valuesString);
		return item;
	}

	/**
	 * Uses the public no-argument constructor; any failure is wrapped in UnexpectedError.
	 */
	protected <T extends AbstractCrudItem> T createItem(Class<T> itemType) {
		try {
			return itemType.newInstance();
		} catch (Exception e) {
			throw new UnexpectedError(e);
		}
	}

	public void add(AbstractCrudItem newItem) {
		add(-1, newItem);
	}

	/**
	 * -1 appends at the end; listeners get the resolved index, not -1.
	 */
	public void add(int index, AbstractCrudItem newItem) {
		if (index == -1) {
			index = listModel.getSize();
		}
		listModel.add(index, newItem);
		notifier.added(index);
	}

	public void clear() {
		listModel.clear();
		notifier.cleared();
	}

	public void delete(int index) {
		listModel.remove(index);
		notifier.deleted(index);
	}
	
	/**
	 * The clone goes directly after its source, and listeners get its new index.
	 */
	public void duplicate(int index) {
		AbstractCrudItem sourceItem = (AbstractCrudItem) this.listModel
				.get(index);
		AbstractCrudItem newItem = sourceItem.clone();
		listModel.add(index + 1, newItem);
		notifier.duplicated(index + 1);
	}

	/**
	 * Remove then re-insert one further down: with [A,B,C], moveDown(0) gives [B,C] then [B,A,C]
	 * and reports 1. The index must not be the last one.
	 */
	public void moveDown(int index) {
		int moveFrom = index;
		Object toMove = listModel.get(moveFrom);
		listModel.remove(moveFrom);
		listModel.add(moveFrom + 1, toMove);
		notifier.movedDown(moveFrom + 1);
	}

	/**
	 * Mirror of moveDown; the index must be at least 1.
	 */
	public void moveUp(int index) {
		int moveFrom = index;
		Object toMove = listModel.get(moveFrom);
		listModel.remove(moveFrom);
		listModel.add(moveFrom - 1, toMove);
		notifier.movedUp(moveFrom - 1);
	}

	public void set(int index, AbstractCrudItem item) {
		listModel.set(index, item);
		notifier.updated(index);
	}

	/**
	 * Looks the item up with indexOf and writes it back to its own slot so that updated fires and
	 * the row redraws; the item must be in the list.
	 */
	public void notifyUpdate(AbstractCrudItem item) {
		set(getList().indexOf(item), item);
	}

	/**
	 * Shares listModel with the JList instead of copying it.
	 */
	public void conectTo(JList<Object> listControl) {
		listControl.setModel(listModel);
	}
}
