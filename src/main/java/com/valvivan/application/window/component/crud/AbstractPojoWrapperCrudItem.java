/*
 * Exposes a wrapped object's public instance fields as this crud item's fields. The field names
 * come from reflection on the wrapped object's class, and MiscUtils reads, writes and converts
 * their values to and from a single text line on that object.
 */
package com.valvivan.application.window.component.crud;

import com.valvivan.application.util.MiscUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A crud item whose fields are the public fields of a plain object that it wraps.
 */
public abstract class AbstractPojoWrapperCrudItem<T> extends AbstractCrudItem {

	/**
	 * Runs during construction, before any subclass field initializers, so createWrapped must not
	 * depend on the subclass's own fields.
	 */
	private T wrapped = createWrapped();

	protected abstract T createWrapped();

	public T getWrapped() {
		return wrapped;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AbstractCrudItem clone() {
		// The clone wraps an object of its own, with the same field values.
		AbstractPojoWrapperCrudItem<T> result = (AbstractPojoWrapperCrudItem<T>) super.clone();
		// Replacing the copied reference gives the clone its own object, and the field values are
		// then copied across through the text line that writeFields produces.
		result.wrapped = createWrapped();
		result.readFields(writeFields());
		return result;
	}

	@Override
	protected String[] getFieldNames() {
		List<String> result = new ArrayList<String>();
		// getFields returns public fields, inherited ones included; static fields are skipped, so
		// they are never saved or edited.
		for (Field field : wrapped.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				result.add(field.getName());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	@Override
	protected Object getFieldValue(String name) {
		return MiscUtils.getFieldValue(wrapped, name);
	}

	@Override
	protected void setFieldValue(String fieldName, Object filedValue) {
		MiscUtils.setFieldValue(wrapped, fieldName, filedValue);
	}

	@Override
	public String writeFields() {
		return MiscUtils.saveFieldValuesLine(getFieldNames(), wrapped);
	}

	@Override
	public void readFields(String line) {
		MiscUtils.loadFieldValuesLine(line, getFieldNames(), wrapped);
	}

}
