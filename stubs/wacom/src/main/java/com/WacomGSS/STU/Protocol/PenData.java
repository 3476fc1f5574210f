// Stand-in for the Wacom STU SDK (signature pad protocol type); written from its callers in 003_peripherals.
package com.WacomGSS.STU.Protocol;

/** One pen sample in tablet units: ready flag, switch (pen down when not 0), pressure, x and y. */
public class PenData {
	private final int rdy;
	private final int sw;
	private final int pressure;
	private final int x;
	private final int y;

	public PenData(int rdy, int sw, int pressure, int x, int y) {
		this.rdy = rdy;
		this.sw = sw;
		this.pressure = pressure;
		this.x = x;
		this.y = y;
	}

	public int getRdy() {
		return rdy;
	}

	public int getSw() {
		return sw;
	}

	public int getPressure() {
		return pressure;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
