/*
 * Editor callbacks for filter controls and a source of each filter's input context.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.window.component.crud.ICrudItemControlListener;

public interface IFilterEditor extends ICrudItemControlListener {

	public void onFieldControlStateChange();

	public FilteringContext getInputContext(AbstractFilter forFilter);

}
