package net.pelnono.pos.peripherals.signature;

import java.util.List;

import net.pelnono.pos.peripherals.api.ISignatureEvent;
import net.pelnono.pos.peripherals.api.PenData;
import net.pelnono.pos.peripherals.api.SignPadButton;

/**
 * What SignatureHandler hands its listeners: the button that ended the signature with the pen data
 * collected so far, or the exception of a failed tablet report.
 */
public class SignatureEvent implements ISignatureEvent {
	private final SignPadButton button;
	private final List<PenData> penData;
	private final Exception exception;

	public SignatureEvent(SignPadButton button, List<PenData> penData, Exception exception) {
		this.button = button;
		this.penData = penData;
		this.exception = exception;
	}

	@Override
	public SignPadButton getButton() {
		return button;
	}

	@Override
	public List<PenData> getPenData() {
		return penData;
	}

	@Override
	public Exception getException() {
		return exception;
	}
}
