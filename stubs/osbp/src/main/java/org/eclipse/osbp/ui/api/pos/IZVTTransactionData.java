/*
 * Stand-in for the OSBP host's ZVT transaction data interface (the host is served by no registry).
 * Only the members and member types that this project's ZVT code uses.
 */
package org.eclipse.osbp.ui.api.pos;

import java.nio.ByteBuffer;

public interface IZVTTransactionData {

	/** How the payment was made (ZVT bitmap field 19). */
	enum PaymentType {
		OFFLINE, ONLINE, PIN, CARDCHECKED_NOAUTHORIZATION
	}

	/** The card types of the ZVT end-of-day totals (bitmap field 60), in their order there. */
	enum CardType {
		EC_CARD, JCB, EUROCARD, AMERICAN_EXPRESS, VISA, DINERS, OTHERS
	}

	/** The kind of booking reported in the payment type TLV. */
	enum PaymentTerminalTransactionType {
		AUTHORIZATION, REVERSAL, REFUND
	}

	/** How the card holder was verified. */
	enum PaymentTerminalAuthorizationMethod {
		NONE, SIGNATURE, ONLINE_PIN, OFFLINE_ENCRYPTED_PIN, OFFLINE_PLAIN_PIN, OFFLINE_ENCRYPTED_PIN_PLUS_SIGNATURE,
		OFFLINE_PLAIN_PIN_PLUS_SIGNATURE, ONLINE_PIN_PLUS_SIGNATURE, UNKNOWN
	}

	/** Parses the bitmap fields of the next length bytes; returns the buffer position after them. */
	int parse(ByteBuffer buffer, int length);

	/** Parses a print text block (ZVT 06 D3) into receipt lines. */
	boolean parseTextblock(ByteBuffer buffer);

	void clear();

	void setStatusCode(byte statusCode);

	byte getStatusCode();

	String getAdditionalText();
}
