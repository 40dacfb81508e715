/*
 * Holds an ordered list of JSON values: null, nested JSONObject or JSONArray, String, Boolean or
 * Number. Each value passes validate before add stores it, and get, size and iterator all read
 * that same list.
 */
package jp.co.velrelor.commons.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JSONArray implements Serializable, Iterable {
	private static final long serialVersionUID = 1L;

	private final List list = new ArrayList();

	@Override
	public Iterator iterator() {
		return list.iterator();
	}

	public int size() {
		return list.size();
	}

	public void add(final Object value) {
		validate(value);
		list.add(value);
	}

	public Object get(final int index) {
		return list.get(index);
	}

	protected void validate(final Object value) {
		if (value == null) {
			return;
		}

		if (value instanceof JSONObject ||
				value instanceof JSONArray ||
				value instanceof String ||
				value instanceof Boolean ||
				value instanceof Number) {
			return;
		}

		// Any other type, such as a Character or a List, is rejected here and nothing is appended.
		throw new UnsupportedOperationException("invalid JSON type: " + value.getClass().getName());

	}

}
