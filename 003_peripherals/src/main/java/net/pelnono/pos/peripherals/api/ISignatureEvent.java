/*
 * Exposes a sign-pad result: pressed button, pen samples and any exception.
 */
package net.pelnono.pos.peripherals.api;

import java.util.List;

public interface ISignatureEvent {
	public SignPadButton getButton();

	public List<PenData> getPenData();

	public Exception getException();
}
