/*
 * Stand-in for the OSBP host's UI event (the host is served by no registry): a command with its
 * topic, its sender, the perspective it belongs to and tagged data.
 */
package org.eclipse.osbp.runtime.common.event;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;

public class EventDispatcherEvent {

	public enum EventDispatcherCommand {
		SELECT, REFRESH, SAVE, DELETE, ACTION, FINISHED
	}

	public enum EventDispatcherDataTag {
		ID, BUTTON_ID, STRING, LIST
	}

	private final MPerspective perspective;
	private final EventDispatcherCommand command;
	private final String topic;
	private final String sender;
	private final Map<EventDispatcherDataTag, Object> data = new EnumMap<>(EventDispatcherDataTag.class);

	public EventDispatcherEvent(MPerspective perspective, EventDispatcherCommand command, String topic, String sender) {
		this.perspective = perspective;
		this.command = command;
		this.topic = topic;
		this.sender = sender;
	}

	public void addItem(EventDispatcherDataTag tag, Object item) {
		data.put(tag, item);
	}

	/** Hands on a list of selected values under the tag LIST. */
	public void addData(List<?> list) {
		data.put(EventDispatcherDataTag.LIST, list);
	}

	public Map<EventDispatcherDataTag, Object> getData() {
		return data;
	}

	public MPerspective getPerspective() {
		return perspective;
	}

	public EventDispatcherCommand getCommand() {
		return command;
	}

	public String getTopic() {
		return topic;
	}

	public String getSender() {
		return sender;
	}

	@Override
	public String toString() {
		return command + " topic=" + topic + " sender=" + sender + " data=" + data;
	}
}
