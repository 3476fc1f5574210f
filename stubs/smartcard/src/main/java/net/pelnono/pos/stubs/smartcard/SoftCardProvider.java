/*
 * Stand-in for a PC/SC smartcard back end (javax.smartcardio provider) with one reader holding an
 * Austrian RKSV signature card of the PrimeSign kind. Installed before anything touches
 * javax.smartcardio.TerminalFactory, either as a Java agent (-javaagent:stub-smartcard.jar) or by
 * calling install(); the JDK then hands out this factory through the system property
 * javax.smartcardio.TerminalFactory.DefaultType=SoftPrimeSign.
 */
package net.pelnono.pos.stubs.smartcard;

import java.security.Provider;
import java.security.Security;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class SoftCardProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/** The terminal factory type named by javax.smartcardio.TerminalFactory.DefaultType */
	public static final String TYPE = "SoftPrimeSign";

	/** The reader name the project's code uses by default */
	public static final String READER_NAME = "OMNIKEY AG Smart Card Reader USB 0";

	/** The one reader of this process, with its card inserted */
	static final SoftCardTerminal READER = new SoftCardTerminal(READER_NAME, new SoftPrimeSignCard());

	public SoftCardProvider() {
		super(TYPE, "1.0", "Software PC/SC reader with a PrimeSign signature card (stand-in)");
		put("TerminalFactory." + TYPE, Factory.class.getName());
	}

	/**
	 * Registers the provider and, unless already set, names it as the default terminal factory
	 * type.
	 */
	public static synchronized void install() {
		if (Security.getProvider(TYPE) == null) {
			Security.addProvider(new SoftCardProvider());
		}
		if (System.getProperty("javax.smartcardio.TerminalFactory.DefaultType") == null) {
			System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE);
		}
	}

	/** Java agent entry: installs the provider before the application's main runs. */
	public static void premain(String args) {
		install();
	}

	/** The factory the JDK creates for TerminalFactory.getInstance(TYPE, params). */
	public static final class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new SoftCardTerminal.Terminals(READER);
		}
	}
}
