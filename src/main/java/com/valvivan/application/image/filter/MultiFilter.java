package com.valvivan.application.image.filter;

import java.util.Arrays;
import java.util.List;

public class MultiFilter extends AbstractHeadlessFilter {

	private List<AbstractFilter> filters;
	
	public MultiFilter(AbstractFilter... filters){
		// Arrays.asList gives a fixed-size view backed by the varargs array.
		this(Arrays.asList(filters));
	}
	
	public MultiFilter(List<AbstractFilter> filters){
		// The list is held by reference, so later changes to it affect execution.
		this.filters = filters;
	}
	
	public List<AbstractFilter> getFilters() { return filters; }
	
	@Override
	protected FilteringContext doExecute(FilteringContext context) {
		FilteringContext initialContext = context;
		for ( AbstractFilter f : filters ){
			context = f.execute(context);
			{
				//after an execution, the parent of the new context indicates previous context used by called filter f
				//to avoid keep old reference, we clone the new context but without parent
				FilteringContext forgettingParentContext = context.clone(context.getImage());
				forgettingParentContext.setParent(null);
				context = forgettingParentContext;
			}
		}
		// The final copy's parent is the input context, so the whole chain appears as a single
		// step to callers.
		context = context.clone();
		context.setParent(initialContext);
		return context;
	}
	
}
