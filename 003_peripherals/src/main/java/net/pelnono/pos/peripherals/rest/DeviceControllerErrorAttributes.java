package net.pelnono.pos.peripherals.rest;

import java.util.Map;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.DefaultErrorAttributes;
import org.springframework.web.context.request.WebRequest;

/**
 * Spring Boot's error body with the API version of the device controllers and the address to
 * send a report to.
 */
public class DeviceControllerErrorAttributes extends DefaultErrorAttributes {
	private final String apiVersion;
	private final String reportUri;

	public DeviceControllerErrorAttributes(String apiVersion, String reportUri) {
		this.apiVersion = apiVersion;
		this.reportUri = reportUri;
	}

	@Override
	public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
		Map<String, Object> errorAttributes = super.getErrorAttributes(webRequest, options);
		errorAttributes.put("apiVersion", apiVersion);
		errorAttributes.put("reportUri", reportUri);
		return errorAttributes;
	}
}
