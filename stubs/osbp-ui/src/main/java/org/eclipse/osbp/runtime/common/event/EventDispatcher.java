/*
 * Stand-in for the OSBP host's event dispatcher service (the host is served by no registry):
 * hands each event to every registered receiver.
 */
package org.eclipse.osbp.runtime.common.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventDispatcher implements IEventDispatcher {

	private final List<Receiver> receivers = new CopyOnWriteArrayList<>();

	public void addEventReceiver(Receiver receiver) {
		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}

	public void removeEventReceiver(Receiver receiver) {
		receivers.remove(receiver);
	}

	public void sendEvent(EventDispatcherEvent event) {
		for (Receiver receiver : receivers) {
			receiver.receiveEvent(event);
		}
	}
}
