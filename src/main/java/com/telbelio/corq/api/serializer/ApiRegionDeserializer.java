/*
 * Lets Gson turn a region code from JSON into an ApiRegion through ApiRegion.getEnum, so an
 * unknown code becomes USA instead of failing.
 */
package com.telbelio.corq.api.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.telbelio.corq.api.ApiRegion;

import java.lang.reflect.Type;

/**
 * Reads a region code such as "CAN" into its ApiRegion.
 */
public class ApiRegionDeserializer implements JsonDeserializer<ApiRegion> {
	@Override
	public ApiRegion deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A JSON null is passed on as a null code, which getEnum also maps to USA.
		return ApiRegion.getEnum(json.isJsonNull() ? null : json.getAsString());
	}
}
