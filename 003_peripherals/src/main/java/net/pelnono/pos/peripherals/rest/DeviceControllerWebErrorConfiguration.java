/*
 * Registers a Spring bean of DeviceControllerErrorAttributes built from the fixed API version and
 * report URI literals held in its two fields.
 */
package net.pelnono.pos.peripherals.rest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeviceControllerWebErrorConfiguration {
	private String currentApiVersion = "1.1.1.1";
	private String sendReportUri = "http://www.pos-vendor.example";
	
	@Bean
	public DeviceControllerErrorAttributes errorAttributes() {
		return new DeviceControllerErrorAttributes(currentApiVersion, sendReportUri);
	}
}
