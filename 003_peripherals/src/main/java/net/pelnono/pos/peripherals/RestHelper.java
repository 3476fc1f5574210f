/*
 * Scans this package and its subpackages for components once the application class imports it.
 */
package net.pelnono.pos.peripherals;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RestHelper {
}
