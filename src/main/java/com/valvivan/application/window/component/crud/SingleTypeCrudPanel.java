package com.valvivan.application.window.component.crud;

import java.util.ArrayList;
import java.util.List;

/**
 * A crud panel whose items all wrap objects of one type.
 */
public abstract class SingleTypeCrudPanel extends AbstractCrudPanel {

	private static final long serialVersionUID = 1L;

	public SingleTypeCrudPanel(String listTitle) {
		super(listTitle);
	}

	/**
	 * The items of one {@link AbstractPojoWrapperCrudItem} class.
	 */
	public static class SingleTypeCrudModel<T> extends AbstractCrudModel {

		private Class<? extends AbstractPojoWrapperCrudItem<T>> itemType;

		public SingleTypeCrudModel(Class<? extends AbstractPojoWrapperCrudItem<T>> itemType) {
			this.itemType = itemType;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Class<? extends AbstractCrudItem>[] getItemTypes() {
			return new Class[] { itemType };
		}

		/**
		 * @return the wrapped objects, in the order of the items.
		 */
		@SuppressWarnings("unchecked")
		public List<T> getUnwrappedList() {
			List<T> result = new ArrayList<T>();
			for (AbstractCrudItem item : getList()) {
				result.add(((AbstractPojoWrapperCrudItem<T>) item).getWrapped());
			}
			return result;
		}
	}
}
