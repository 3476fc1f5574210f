/*
 * Stand-in for the OSBP host's message event (the host is served by no registry): an event type
 * and the identifier of the event that the state machine is to fire.
 */
package org.eclipse.osbp.ui.api.message;

public class MessageEvent {

	public enum EventType {
		TRIGGER
	}

	private final EventType type;
	private final String id;

	public MessageEvent(EventType type, String id) {
		this.type = type;
		this.id = id;
	}

	public EventType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return type + ":" + id;
	}
}
