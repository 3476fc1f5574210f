/*
 * Stand-in for the OSBP host's POS state machine interface (the host is served by no registry).
 * Only the members that this project's components call.
 */
package org.eclipse.osbp.ui.api.statemachine;

import java.nio.channels.SocketChannel;
import java.util.Locale;

import org.eclipse.osbp.ui.api.message.MessageEvent;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;

public interface IStateMachine {

	/** Queues the event for the state machine after the given delay in milliseconds. */
	void schedule(IStateMachine statemachine, long delay, MessageEvent event);

	void openChannel(SocketChannel channel);

	void closeChannel();

	SocketChannel getChannel();

	String getTranslation(String text);

	Locale getLocale();

	IDSLMetadataService getDslMetadataService();
}
