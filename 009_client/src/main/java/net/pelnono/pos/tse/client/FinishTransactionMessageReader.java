package net.pelnono.pos.tse.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import net.pelnono.pos.tse.common.resultclasses.FinishTransactionResult;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class converts FinishTranscationResult JSON data to a Java object
 */
@Provider
@Consumes("application/json")
public class FinishTransactionMessageReader implements MessageBodyReader<FinishTransactionResult> {

	/**
	 * Interface method to test compatibility
	 * 
	 * @param type Java object class
	 * @param genericType Java object type
	 * @param annotations annotations
	 * @param mediaType media type (only "application/json" is supported!)
	 * @return True, if data can be converted
	 */
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return true;
	}

	/**
	 * Interface method to convert JSON data to a java object.
	 *
	 * @param type Java object class
	 * @param genericType Java object type
	 * @param annotations annotations
	 * @param mediaType media type (only "application/json" is supported!)
	 * @param httpHeaders HTTP headers
	 * @param inputStream the input stream
	 * @return the Java object
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public FinishTransactionResult readFrom(Class<FinishTransactionResult> type,
								    Type genericType,
								    Annotation[] annotations,
								    MediaType mediaType,
								    MultivaluedMap<String, String> httpHeaders,
								    InputStream inputStream) throws IOException {

		FinishTransactionResult result = null;
		try {
			String jsonInput = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			JSONObject jsonResult = new JSONObject(jsonInput);
			result = new FinishTransactionResult();
			result.logTime = jsonResult.getLong("logTime");
			result.serialNumber = Base64.getDecoder().decode(jsonResult.getString("serialNumber"));
			result.signatureCounter = jsonResult.getLong("signatureCounter");
			result.signatureValue = Base64.getDecoder().decode(jsonResult.getString("signatureValue"));
		} catch (JSONException e) {
			throw new IOException("Invalid FinishTransactionResult JSON data", e);
		}
		return result;
	}
}
