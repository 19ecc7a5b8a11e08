/*
 * Base for filters without an editor: asking for their field controls or caption throws
 * UnexpectedError, so they can only be executed, not shown for editing.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.error.UnexpectedError;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import javax.swing.JPanel;

public abstract class AbstractHeadlessFilter extends AbstractFilter {
	
	@Override
	protected void createFieldControls(JPanel fieldsPanel, ICrudItemControlListener listener) {
		throw new UnexpectedError();
	}
	
	@Override
	public String getCaption() {
		throw new UnexpectedError();
	}
	
}
