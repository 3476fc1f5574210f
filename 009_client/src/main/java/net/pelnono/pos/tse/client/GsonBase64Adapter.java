/*
 * Once the adapter is registered for byte[], Gson calls serialize when it writes each value and
 * deserialize when it reads one.
 */
package net.pelnono.pos.tse.client;

import java.lang.reflect.Type;
import java.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Writes byte arrays as Base64 strings and reads them back, as the TSE's JSON protocol expects.
 */
public class GsonBase64Adapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

	@Override
	public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
		// Uses the standard alphabet with padding and no line breaks, so three bytes become four
		// characters.
		return new JsonPrimitive(Base64.getEncoder().encodeToString(src));
	}

	@Override
	public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// The basic decoder rejects line breaks and characters outside the alphabet with
		// IllegalArgumentException, not with JsonParseException.
		return Base64.getDecoder().decode(json.getAsString());
	}
}
