/*
 * Stand-in for Google Play Services analytics: builds an event hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
	public static class EventBuilder {
		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder setCategory(String category) { hit.put("category", category); return this; }

		public EventBuilder setAction(String action) { hit.put("action", action); return this; }

		public EventBuilder setLabel(String label) { hit.put("label", label); return this; }

		public EventBuilder setValue(long value) { hit.put("value", Long.toString(value)); return this; }

		public Map<String, String> build() { return new LinkedHashMap<String, String>(hit); }
	}
}
