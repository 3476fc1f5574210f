/*
 * Stand-in for the OSGi framework's bundles outside an OSGi runtime (the OSBP host runs in one):
 * FrameworkUtil.getBundle(class) answers, for the project's classes, a bundle named after the
 * class's package, so code that
 * builds "bundleclass://" contribution URIs runs on a plain class path. Such a bundle has no
 * bundle context, as in a framework that is not started.
 */
package net.pelnono.pos.stubs.e4;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class ClassPathBundles implements FrameworkUtilHelper {

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		String name = classFromBundle.getPackage().getName();
		if (!name.startsWith("net.pelnono.")) {
			return Optional.empty(); // libraries run as on a plain class path
		}
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getSymbolicName":
					case "toString":
						return name;
					case "hashCode":
						return name.hashCode();
					case "equals":
						return proxy == args[0];
					case "getBundleContext":
						return null; // no framework runs
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		return Optional.of(bundle);
	}
}
