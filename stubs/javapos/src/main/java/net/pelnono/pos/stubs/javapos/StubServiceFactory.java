// Stand-in for the JavaPOS device services of a till's printer, drawer, display, scale and cash
// changer (no hardware here). The JavaPOS loader calls this factory for each entry of jpos.xml
// whose creation factoryClass names it.
package net.pelnono.pos.stubs.javapos;

import java.lang.reflect.Proxy;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Creates the device named by the entry's serviceClass and hands it to the control as the
 * jpos.services.&lt;category&gt;Service115 interface the control requires.
 */
public class StubServiceFactory implements JposServiceInstanceFactory {
	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		try {
			String category = (String) entry.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME);
			Class<?> serviceInterface = Class.forName("jpos.services." + category + "Service115");
			StubService device = (StubService) Class.forName((String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME))
					.getConstructor().newInstance();
			device.configure(entry);
			return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { serviceInterface, JposServiceInstance.class }, device);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "no stand-in service for " + logicalName, e);
		}
	}
}
