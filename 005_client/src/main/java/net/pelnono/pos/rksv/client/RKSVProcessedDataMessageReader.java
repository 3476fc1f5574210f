/*
 * Turns a JSON response body into an RKSVProcessedData for the JAX-RS client. isReadable accepts
 * every request, and readFrom then reads the whole stream as UTF-8, pulls five required fields and
 * an optional serial number, and builds the object. A JSON error comes back as an IOException, so
 * the caller sees a plain read failure.
 */
package net.pelnono.pos.rksv.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import net.pelnono.pos.rksv.common.data.RKSVProcessedData;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
public class RKSVProcessedDataMessageReader implements MessageBodyReader<RKSVProcessedData> {

	/**
	 * Accepts every class, generic type and media type without looking at them.
	 */
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return true;
	}

	
	@Override
	public RKSVProcessedData readFrom(Class<RKSVProcessedData> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream inputStream) throws IOException {
      
		 RKSVProcessedData result = null; 
	try {
		// The whole body is buffered into one string before parsing, so the stream is fully
		// consumed here.
		String jsonInput = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		JSONObject jsonResult = new JSONObject(jsonInput);
		// Each getter throws JSONException when its key is absent or cannot be converted, which
		// the outer catch turns into an IOException.
		long newTurnoverCounter = jsonResult.getLong("newTurnoverCounter");
		String signedDataForProtocol = jsonResult.getString("signedDataForProtocol");
		String machineReadableCode = jsonResult.getString("machineReadableCode");
		boolean smartcardAccessible = jsonResult.getBoolean("smartcardAccessible");
		int turnoverSum = jsonResult.getInt("turnoverSum");
		String cardSerialNr=null;
		// Catching Exception lets a missing or unconvertible serialNumber leave cardSerialNr null
		// instead of failing the whole read.
		try {
			cardSerialNr = jsonResult.getString("serialNumber");
		} catch (Exception e) {
			// the serial number is optional
		}
		// The fourth constructor argument is always null here.
		result = new RKSVProcessedData(newTurnoverCounter, signedDataForProtocol, machineReadableCode, null, smartcardAccessible,turnoverSum, cardSerialNr);
	} catch (JSONException e) {
	
		// The JSONException is kept as the cause.
		throw new IOException(e);
	}
	
		return result;
	}

	


}
