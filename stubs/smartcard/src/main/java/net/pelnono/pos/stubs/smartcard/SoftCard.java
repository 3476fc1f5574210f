/*
 * Stand-in for a connection to a card in a PC/SC reader (javax.smartcardio.Card) and its basic
 * channel. Command APDUs go to the software PrimeSign card; its state (selected file, PIN status)
 * lives on across connections like on a real card.
 */
package net.pelnono.pos.stubs.smartcard;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SoftCard extends Card {

	private final SoftPrimeSignCard card;
	private final CardChannel basicChannel = new Channel();

	SoftCard(SoftPrimeSignCard card) {
		this.card = card;
	}

	@Override
	public ATR getATR() {
		return new ATR(new byte[] { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 });
	}

	@Override
	public String getProtocol() {
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel() {
		return basicChannel;
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException {
		throw new CardException("logical channels not supported");
	}

	@Override
	public void beginExclusive() {
	}

	@Override
	public void endExclusive() {
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		throw new CardException("control commands not supported");
	}

	@Override
	public void disconnect(boolean reset) {
		if (reset) {
			card.reset();
		}
	}

	private class Channel extends CardChannel {

		@Override
		public Card getCard() {
			return SoftCard.this;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) {
			return new ResponseAPDU(card.process(command));
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) {
			byte[] apdu = new byte[command.remaining()];
			command.get(apdu);
			byte[] answer = card.process(new CommandAPDU(apdu));
			response.put(answer);
			return answer.length;
		}

		@Override
		public void close() {
			throw new IllegalStateException("the basic channel cannot be closed");
		}
	}
}
