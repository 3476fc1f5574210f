package net.pelnono.pos.peripherals.api;

/**
 * In this class the values for point and pressure will be stored.
 */
public class PenData {
	private int rdy;
	private int sw;
	private int pressure;
	private int x;
	private int y;

	/**
	 * Create new instance.
	 * 
	 * @param rdy
	 *            the rdy flag
	 * @param sw
	 *            the switch state
	 * @param pressure
	 *            the measured pressure
	 * @param x
	 *            the x-part of the point
	 * @param y
	 *            the y-part of the point
	 */
	public PenData(int rdy, int sw, int pressure, int x, int y) {
		this.rdy = rdy;
		this.sw = sw;
		this.pressure = pressure;
		this.x = x;
		this.y = y;
	}

	/**
	 * Get the rdy flag.
	 * 
	 * @return the rdy flag
	 */
	public int getRdy() {
		return rdy;
	}

	/**
	 * Get the sw flag.
	 * 
	 * @return the sw flag
	 */
	public int getSw() {
		return sw;
	}

	/**
	 * Get the pressure.
	 * 
	 * @return the pressure
	 */
	public int getPressure() {
		return pressure;
	}

	/**
	 * Get the x part of the point.
	 * 
	 * @return the x part
	 */
	public int getX() {
		return x;
	}

	/**
	 * Get the y part of the point.
	 * 
	 * @return the y part
	 */
	public int getY() {
		return y;
	}

}
