/*
 * Callback interface whose single method receives a finished signature event.
 */
package net.pelnono.pos.peripherals.api;

public interface ISignatureListener {
	public void notifyFinished(ISignatureEvent event);
}
