package com.company.product.libs.proxmox.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson conversions. The methods that take a String read a whole Proxmox VE API answer,
 * {@code {"data": ...}}, and convert what its {@code data} holds.
 */
public final class JsonUtils {
	/**
	 * One default Gson instance, shared by every method here.
	 */
	private static final Gson GSON = new Gson();

	private JsonUtils() {
	}

	/**
	 * Parses the whole text directly, without unwrapping data.
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}

	/**
	 * Returns null when data is missing or is JSON null.
	 */
	public static <T> T fromJsonObject(String json, Class<T> clazz) {
		JsonElement data = data(json);
		return data == null ? null : GSON.fromJson(data, clazz);
	}

	public static <T> T fromJsonObject(JsonObject jsonObject, Class<T> clazz) {
		return GSON.fromJson(jsonObject, clazz);
	}

	/**
	 * Missing or null data gives an empty list; data that is not an array makes getAsJsonArray
	 * throw IllegalStateException.
	 */
	public static <T> List<T> fromJsonArray(String json, Class<T> clazz) {
		JsonElement data = data(json);
		return data == null ? new ArrayList<>() : fromJsonArray(data.getAsJsonArray(), clazz);
	}

	/**
	 * Converts each element in order; a JSON null element becomes a null entry.
	 */
	public static <T> List<T> fromJsonArray(JsonArray jsonArray, Class<T> clazz) {
		List<T> result = new ArrayList<>();
		for (JsonElement element : jsonArray) {
			result.add(GSON.fromJson(element, clazz));
		}
		return result;
	}

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	/**
	 * The text must be a JSON object, otherwise getAsJsonObject throws; both {"data":null} and {}
	 * give null.
	 */
	private static JsonElement data(String json) {
		JsonElement data = JsonParser.parseString(json).getAsJsonObject().get("data");
		return data == null || data.isJsonNull() ? null : data;
	}
}
