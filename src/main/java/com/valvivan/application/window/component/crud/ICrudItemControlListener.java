package com.valvivan.application.window.component.crud;

/**
 * Told when the edits of an item's controls are applied to it.
 */
public interface ICrudItemControlListener {

	/**
	 * Called before the item's fields receive the edited values.
	 */
	void beforeItemUpdate(AbstractCrudItem item);

	/**
	 * Called once the item's fields hold the edited values.
	 */
	void itemUpdated(AbstractCrudItem item);

}
