/*
 * JAX-RS body reader that turns a JSON update-transaction response into an
 * UpdateTransactionResult. readFrom reads the whole stream as UTF-8 text, parses it into a
 * JSONObject and copies four fields out, two of them Base64-decoded into bytes. JSON parse and
 * lookup failures come out as IOException, so the JAX-RS runtime treats them as an I/O error.
 */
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

import net.pelnono.pos.tse.common.resultclasses.UpdateTransactionResult;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Provider
@Consumes("application/json")
public class UpdateTransactionMessageReader implements MessageBodyReader<UpdateTransactionResult> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return true;
	}
	
	@Override
	public UpdateTransactionResult readFrom(Class<UpdateTransactionResult> type, Type genericType, Annotation[] annotations,
                                    MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
                                    InputStream inputStream) throws IOException {
		
		UpdateTransactionResult result = null;

		try {
			
			// The whole body is buffered as a single string before parsing, so the stream is fully
			// consumed here.
			String jsonInput = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			
			JSONObject jsonResult = new JSONObject(jsonInput);
			
			result = new UpdateTransactionResult();
			// getLong and getString throw JSONException when a key is missing or holds an
			// incompatible value, which the catch below turns into IOException.
			result.logTime = jsonResult.getLong("logTime");
			// A string that is not valid Base64 makes the decoder throw IllegalArgumentException,
			// which the JSONException catch does not handle.
			result.serialNumber = Base64.getDecoder().decode(jsonResult.getString("serialNumber"));
			result.signatureCounter = jsonResult.getLong("signatureCounter");
			result.signatureValue = Base64.getDecoder().decode(jsonResult.getString("signatureValue"));
			
			
		} catch (JSONException e) {
			
			throw new IOException("Invalid update transaction response", e);
			
		}
		
		return result;
	}

}
