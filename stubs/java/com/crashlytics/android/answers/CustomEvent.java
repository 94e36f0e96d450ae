// Crash reporting stand-in: a custom event, its name and attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;

public class CustomEvent {
	public final String name;
	public final LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();

	public CustomEvent(String name) {
		this.name = name;
	}

	/**
	 * Stores any key and value unchecked; Answers capped attribute counts and lengths.
	 */
	public CustomEvent putCustomAttribute(String key, String value) {
		attributes.put(key, value);
		return this;
	}

	public CustomEvent putCustomAttribute(String key, Number value) {
		attributes.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return name + " " + attributes;
	}
}
