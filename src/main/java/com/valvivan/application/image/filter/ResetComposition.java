/*
 * Filter that drops every composition function from the context, so images produced after it
 * replace the previous image instead of being merged into it. It does not change the image it
 * receives.
 */
package com.valvivan.application.image.filter;

import com.valvivan.application.translation.T;
import com.valvivan.application.window.component.crud.ICrudItemControlListener;

import javax.swing.JPanel;

public class ResetComposition extends AbstractFilter {

	@Override
	public String getCaption() {
		return T.t("Reset composition (any previous composition function like chroma key, color/region discrimination/privilege, ... will be discarded from this element)");
	}

	@Override
	protected void createFieldControls(JPanel panel, ICrudItemControlListener controlListener) { }

	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		return context.withoutImageCompositionFunction();
	}
	
	/**
	 * This category marks it as a filter that acts on composition rather than on pixels.
	 */
	@Override
	public Category getCategory() { return Category.FILTER_COMPOSER; }
	
}
