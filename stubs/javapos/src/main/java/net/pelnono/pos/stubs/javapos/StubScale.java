// Stand-in for a JavaPOS scale service (no hardware here).
package net.pelnono.pos.stubs.javapos;

import jpos.JposConst;
import jpos.JposException;

/**
 * A scale with an item of the weight the entry's "weight" setting names (grams, default 1250)
 * on it, a tare and a zero point. readWeight answers the net weight in element 0 and, where the
 * caller gives room for them, the gross weight and the tare in elements 1 and 2.
 */
public class StubScale extends StubService {
	private int zeroOffset;
	private int tareWeight;
	private String displayText = "";

	private int gross() {
		return Integer.parseInt(prop("weight", "1250")) - zeroOffset;
	}

	public void readWeight(int[] weightData, int timeout) throws JposException {
		checkEnabled();
		weightData[0] = gross() - tareWeight;
		if (weightData.length > 2) {
			weightData[1] = gross();
			weightData[2] = tareWeight;
		}
		count("GoodWeightReadCount");
	}

	public int getWeightUnit() {
		return Integer.parseInt(prop("weightUnit", "2"));
	}

	public boolean getCapTareWeight() {
		return true;
	}

	public int getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(int tareWeight) throws JposException {
		checkEnabled();
		if (tareWeight < 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "negative tare");
		this.tareWeight = tareWeight;
	}

	public boolean getCapZeroScale() {
		return true;
	}

	public void zeroScale() throws JposException {
		checkEnabled();
		zeroOffset += gross();
		tareWeight = 0;
	}

	public boolean getCapDisplayText() {
		return true;
	}

	public void displayText(String text) throws JposException {
		checkEnabled();
		displayText = text;
	}

	public String getDisplayText() {
		return displayText;
	}
}
