package com.selterix.api.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads the properties of a request or response. An absent or null property gives null, or 0 and
 * false for numbers and booleans.
 */
public class GsonUtil {
	public static JsonObject getAsJsonObject(JsonElement e) {
		return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
	}

	private static JsonElement get(JsonObject jo, String name) {
		JsonElement e = (jo == null) ? null : jo.get(name);
		return (e == null || e.isJsonNull()) ? null : e;
	}

	public static String getAsString(JsonObject jo, String name) {
		JsonElement e = get(jo, name);
		return (e == null) ? null : e.getAsString();
	}

	public static Number getAsNumber(JsonObject jo, String name) {
		JsonElement e = get(jo, name);
		return (e == null) ? 0 : e.getAsNumber();
	}

	public static boolean getAsBoolean(JsonObject jo, String name) {
		JsonElement e = get(jo, name);
		return e != null && e.getAsBoolean();
	}

	public static JsonArray getAsJsonArray(JsonObject jo, String name) {
		JsonElement e = get(jo, name);
		return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
	}
}
