package net.pelnono.pos.tse.client;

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

import net.pelnono.pos.tse.common.resultclasses.GetOpenTransactionsResult;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class converts GetOpenTranscationsResult JSON data to a Java object
 */
@Provider
@Consumes("application/json")
public class GetOpenTransactionsMessageReader implements MessageBodyReader<GetOpenTransactionsResult> {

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
	public GetOpenTransactionsResult readFrom(Class<GetOpenTransactionsResult> type,
								    		  Type genericType,
								    		  Annotation[] annotations,
								    		  MediaType mediaType,
								    		  MultivaluedMap<String, String> httpHeaders,
								    		  InputStream inputStream) throws IOException {

		GetOpenTransactionsResult result = null;
		try {
			String jsonInput = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			JSONObject jsonResult = new JSONObject(jsonInput);
			JSONArray openTransactionsJson = jsonResult.getJSONArray("openTransactions");
			long[] openTransactions = new long[openTransactionsJson.length()];
			for(int i = 0; i < openTransactionsJson.length(); i++)
			{
			    openTransactions[i] = openTransactionsJson.optLong(i);
			}			
			result = new GetOpenTransactionsResult(openTransactions);
		} catch (JSONException e) {
			throw new IOException("Invalid open transactions response: " + e.getMessage(), e);
		}
		return result;
	}
}
