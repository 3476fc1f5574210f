// Stand-in for the Epson JavaPOS kit's JposEnv (not served by any registry); written from its
// caller ControlDevices. It loads the named native library from java.library.path; an empty name
// names no library and loads nothing. A library that is not there ends in UnsatisfiedLinkError,
// which the caller catches.
package jp.co.epson.uposcommon.util;

public class JposEnv {
	public static void loadLibrary(String name) {
		if (name == null || name.isEmpty())
			return;
		System.loadLibrary(name);
	}
}
