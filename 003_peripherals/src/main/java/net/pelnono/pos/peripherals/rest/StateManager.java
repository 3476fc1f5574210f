/*
 * Keeps a process-wide list of state strings without duplicates behind a single lock. Adding or
 * removing a state twice has no extra effect, and reads return a snapshot copy.
 */
package net.pelnono.pos.peripherals.rest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(StateManager.class);

    private static final List<String> states = new ArrayList<String>();
    private static final Object statesSynchronizer = new Object();


    static List<String> getStates() {
		ArrayList<String> list;
		synchronized (statesSynchronizer) {
			if (states.size() > 0) LOGGER.trace("getStates: {}", states);
			// The copy lets callers iterate or print without holding the lock or seeing later
			// changes.
			list = new ArrayList<String>(states);
		}
		return list;
    }

    static void addState(String state) {
		synchronized (statesSynchronizer) {
			// The contains check makes a repeated add a no-op, so each string appears at most
			// once.
			if (!states.contains(state)) states.add(state);
		}
    }

    static void removeState(String state) {
		synchronized (statesSynchronizer) {
			if (states.contains(state)) states.remove(state);
		}
    }

}
