/*
 * Stand-in for the OSBP host's UI event dispatcher (the host is served by no registry).
 */
package org.eclipse.osbp.runtime.common.event;

public interface IEventDispatcher {

	interface Receiver {
		void receiveEvent(EventDispatcherEvent event);
	}

	/** A receiver that handles its events one at a time. */
	interface SynchronizingReceiver extends Receiver {
	}

	void addEventReceiver(Receiver receiver);

	void removeEventReceiver(Receiver receiver);

	void sendEvent(EventDispatcherEvent event);
}
