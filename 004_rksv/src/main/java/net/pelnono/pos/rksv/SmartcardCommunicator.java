/*
 * Finds a smartcard reader by name through the TerminalFactory wrapper, caches it in cardReader,
 * and sends command APDUs to the card inside it. It returns null rather than throwing when no
 * reader, card or channel is available. Every sendCommand goes through getCardChannel, which asks
 * getCardReader for the cached reader and connects to the card. getCardReader searches again when
 * the cache is empty or holds a differently named reader. If the first search fails, it resets the
 * PC/SC reader list by reflection and tries once more. Each successful search starts a
 * ListeningThread, which clears cardReader when waiting on the reader throws, so the next command
 * searches again.
 */
package net.pelnono.pos.rksv;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.pelnono.pos.rksv.smartcardiowrapper.Card;
import net.pelnono.pos.rksv.smartcardiowrapper.CardChannel;
import net.pelnono.pos.rksv.smartcardiowrapper.CardTerminal;
import net.pelnono.pos.rksv.smartcardiowrapper.CardTerminals;
import net.pelnono.pos.rksv.smartcardiowrapper.CommandAPDU;
import net.pelnono.pos.rksv.smartcardiowrapper.ResponseAPDU;
import net.pelnono.pos.rksv.smartcardiowrapper.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the communication with the smart card reader.
 */
public class SmartcardCommunicator {
	/** The card terminal of the smartcard reader */
	private CardTerminal cardReader = null;
	
	/** The name of the card reader */
	private String cardReaderName = "";

	public String getCardReaderName() {
		return cardReaderName;
	}
	
	/** The slf4j LOGGER */
	protected static final Logger LOGGER = LoggerFactory.getLogger(SmartcardCommunicator.class);
	
	private ListeningThread listenerForCardChange;
	
	/**
	 * Looks up the reader eagerly, only to log early when it is missing. A found reader is cached
	 * and its listener is started.
	 */
	public SmartcardCommunicator(String cardReaderName) {
		this.cardReaderName = cardReaderName;
		CardTerminal terminal = getCardReader(false);
		if (terminal == null) {
			LOGGER.error("The card terminal " + cardReaderName + " could not be found!");
		}
	}
	
	/**
	 * With an empty name, getCardReader skips the name check and keeps any cached reader.
	 */
	public SmartcardCommunicator() {
		this("");
	}
	

	private CardTerminal getCardReader(boolean resetList) {
		CardTerminal result = cardReader;
		// Searches only when nothing is cached, or when a name is configured and the cached reader
		// has a different name.
		if (result == null
				|| (!cardReaderName.equals("") && !result.getName().equals(cardReaderName))) {

			if (resetList) {
				clearSmartcardReaderList();
			}
			
			// Get all card terminals:
			CardTerminals terminals = getAvailableCardreaders();

			// Get the card reader:
			result = cardReader = terminals.getTerminal(cardReaderName);
			// The first failed lookup retries once with resetList true. The inner call clears the
			// PC/SC list before asking again, and since resetList is then true it does not recurse
			// further.
			if (result == null && !resetList) {
				result = cardReader = getCardReader(true);
			}
			if (result == null) {
				LOGGER.error("cardreader '{}' NOT FOUND - please check congiration!!!", cardReaderName);
			} else {
				LOGGER.info("continue with cardreader '{}' ...", cardReader.getName());
			}
			
			// The listener is what later drops cardReader when waiting on the reader fails.
			if (result != null && !resetList) {
				listenerForCardChange = new ListeningThread();
				listenerForCardChange.setDaemon(true);
				listenerForCardChange.start();
			}
		}
		return result;
	}	
	
	
	public static CardTerminals getAvailableCardreaders() {
		// Get the card factory:
		TerminalFactory factory = TerminalFactory.getDefault();
		// Get all card terminals:
		CardTerminals terminals = factory.terminals();
		// Listing the terminals is done only to log their names, so it is skipped when info
		// logging is off.
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("found the following card terminals: ");
			for (CardTerminal t : terminals.list()) {
				LOGGER.info("   '{}'", t.getName());
			}
			return terminals;
		}
		return terminals;
	}
	
	public static List<String> getAvailableCardreaderNames() {
		CardTerminals terminals = getAvailableCardreaders();
		List<String> result = new ArrayList<>();
		for (CardTerminal t : terminals.list()) {
			result.add(t.getName());
		}
		return result;
	}

	
	/**
	 * Works on JDK-internal sun.security.smartcardio classes through reflection. Any failure, such
	 * as those classes being absent or inaccessible, is caught and only logged.
	 */
	private void clearSmartcardReaderList() {
		try {
			Class pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
			Field contextId = pcscterminal.getDeclaredField("contextId");
			contextId.setAccessible(true);
			// The reset only happens when the static contextId already holds a context.
			if(contextId.getLong(pcscterminal) != 0L) {
				Class pcsc = Class.forName("sun.security.smartcardio.PCSC");
				Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext",Integer.TYPE);
				SCardEstablishContext.setAccessible(true);
				Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
				SCARD_SCOPE_USER.setAccessible(true);
				// Opens a new PC/SC context with user scope and stores its id in the static
				// contextId field, which later lookups use.
				long newId = ((Long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc)));
				contextId.setLong(pcscterminal, newId);
				
				//Remove all elements from the map
				TerminalFactory factory = TerminalFactory.getDefault();
				CardTerminals terminals = factory.terminals();
				
				Field fieldTerminals = pcscterminal.getDeclaredField("terminals"); // <--- the field you want to clear
				fieldTerminals.setAccessible(true);
				Class classMap = Class.forName("java.util.Map");
				Method clearMap = classMap.getDeclaredMethod("clear");
				
				// Clears the static terminals map, so the next terms listing enumerates the
				// readers again.
				clearMap.invoke(fieldTerminals.get(terminals));
			}
		}
		catch (Exception e) {
			LOGGER.error("The card reader is not available. Please try restarting the application or Windows!", e);
		}
	}
	

	/**
	 * Returns the basic channel to the card, or null if no card is present
	 * or the card could not be connected to.
	 * 
	 * @return the CardChannel to execute the APDU commands.
	 */
	private CardChannel getCardChannel() {
		CardChannel result = null;
		try {
			CardTerminal terminal = getCardReader(false);
			if (terminal != null && terminal.isCardPresent()) {
				// "*" lets the connection use any protocol. This runs for every command sent.
				Card card = terminal.connect("*");
				if (card != null) {
					result = card.getBasicChannel();
				}
			}
		}
		catch (Exception e) {
			LOGGER.error("No card present in the card reader, or the card could not be connected to.", e);
		}
		return result;
	}
	
	/**
	 * Sends a CommandAPDU to the smartcard and returns the ResponseAPDU.
	 * 
	 * @param command The CommandAPDU to be send to the smartcard.
	 * @return The ResponseAPDU returned by the smartcard
	 */
	public ResponseAPDU sendCommand(CommandAPDU command) {
		// Null is returned both when no channel could be opened and when transmit threw.
		ResponseAPDU response = null;
		CardChannel channel = getCardChannel();
		if (channel != null) {
			try {
				response = channel.transmit(command);
			}
	        catch (Exception e) {
	        	LOGGER.error("The command {} could not be send to the card.", ByteToHexConverter.bytesToHex(command.getBytes()), e);
	        }
		}
		return response;
	}
	
	
	
	/**
	 * Polls for card removal every 50 ms until close() is called. close() is only reached from
	 * checkForCardRemoval's error path.
	 */
	private class ListeningThread extends Thread {
		private boolean close = false;

		public void close() {
			this.close = true;
		}

		// Waits until the card is removed; on an error the card reader is dropped and the thread stops.
		private void checkForCardRemoval() {
			try {
				// A timeout of 0 waits without limit until no card is present.
				cardReader.waitForCardAbsent(0L);
				cardReader.isCardPresent();
			} catch (Exception e) {
				// Dropping the cache makes the next getCardReader call search for the reader again
				// and start a new listener.
				cardReader = null;
				close();
			}

		}

		@Override
		public void run() {

			try {
				this.close = false;
				while (!close) {
					checkForCardRemoval();
					Thread.sleep(50);
				}
			} catch (Exception e) {
				LOGGER.error("ListeningThread error: ", e);
			}

		}
	}

}
