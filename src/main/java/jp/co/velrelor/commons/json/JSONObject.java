/*
 * Maps string keys to JSON values: null, nested JSONObject or JSONArray, String, Boolean or
 * Number. The put overloads all write one HashMap, so key order is not kept. The typed getters
 * cast or convert what get returns.
 */
package jp.co.velrelor.commons.json;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JSONObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> map = new HashMap<String, Object>();

	public Set<Map.Entry<String, Object>> entries() {
		return map.entrySet();
	}

	public Set<String> keys() {
		return map.keySet();
	}

	/**
	 * A JSONArray or any value declared as Object reaches this overload and is checked by
	 * validate. The typed overloads below store directly, since their parameter types are already
	 * allowed.
	 */
	public void put(final String key, final Object value) {
		validate(value);
		map.put(key, value);
	}

	public void put(final String key, final JSONObject value) {
		map.put(key, value);
	}

	public void put(final String key, final String value) {
		map.put(key, value);
	}

	public void put(final String key, final Boolean value) {
		map.put(key, value);
	}

	public void put(final String key, final Number value) {
		map.put(key, value);
	}

	public Object get(final String key) {
		return map.get(key);
	}

	public JSONObject getJSONObject(final String key) {
		return (JSONObject) get(key);
	}

	public String getString(final String key) {
		return (String) get(key);
	}

	/**
	 * A stored Number of another type is narrowed by intValue, so a Double of 2.9 yields 2. A
	 * value that is not a Number throws ClassCastException.
	 */
	public Integer getInteger(final String key) {
		final Object value = get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Integer) {
			return (Integer)value;
		}
		return ((Number)value).intValue();
	}
	public Long getLong(final String key) {
		final Object value = get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Long) {
			return (Long)value;
		}
		return ((Number)value).longValue();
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

		throw new UnsupportedOperationException("invalid JSON type: " + value.getClass().getName());

	}

}
