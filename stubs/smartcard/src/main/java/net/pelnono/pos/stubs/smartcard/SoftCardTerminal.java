/*
 * Stand-in for a PC/SC card reader (javax.smartcardio.CardTerminal) and the reader list. The card
 * stays inserted: waitForCardAbsent blocks (without limit for a timeout of 0) as it does on a real
 * reader while nobody pulls the card.
 */
package net.pelnono.pos.stubs.smartcard;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

public class SoftCardTerminal extends CardTerminal {

	private final String name;
	private final SoftPrimeSignCard card;

	SoftCardTerminal(String name, SoftPrimeSignCard card) {
		this.name = name;
		this.card = card;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Card connect(String protocol) throws CardException {
		if (!protocol.equals("*") && !protocol.equals("T=1")) {
			throw new CardException("Protocol " + protocol + " not supported by the card");
		}
		return new SoftCard(card);
	}

	@Override
	public boolean isCardPresent() {
		return true;
	}

	@Override
	public boolean waitForCardPresent(long timeout) {
		return true;
	}

	@Override
	public synchronized boolean waitForCardAbsent(long timeout) throws CardException {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout must not be negative");
		}
		try {
			// the card is never removed: wait until the timeout runs out (0: forever)
			long end = System.currentTimeMillis() + timeout;
			while (timeout == 0 || System.currentTimeMillis() < end) {
				wait(timeout == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CardException("waiting for card removal interrupted", e);
		}
		return false;
	}

	/** The reader list: this one reader, with a card in it. */
	static class Terminals extends CardTerminals {

		private final SoftCardTerminal reader;

		Terminals(SoftCardTerminal reader) {
			this.reader = reader;
		}

		@Override
		public List<CardTerminal> list(State state) {
			if (state == State.ALL || state == State.CARD_PRESENT) {
				return Collections.singletonList(reader);
			}
			return Collections.emptyList();
		}

		@Override
		public boolean waitForChange(long timeout) throws CardException {
			// no reader or card ever changes
			return reader.waitForCardAbsent(timeout);
		}
	}
}
