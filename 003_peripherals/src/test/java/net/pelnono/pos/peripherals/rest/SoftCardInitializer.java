package net.pelnono.pos.peripherals.rest;

import net.pelnono.pos.stubs.smartcard.SoftCardProvider;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Puts the stand-in card reader in place before any test context creates RKSVController (what
 * -javaagent:stub-smartcard.jar does when the service is started).
 */
public class SoftCardInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	@Override
	public void initialize(ConfigurableApplicationContext context) {
		SoftCardProvider.install();
	}
}
