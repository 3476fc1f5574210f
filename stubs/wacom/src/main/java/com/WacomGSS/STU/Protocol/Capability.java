// Stand-in for the Wacom STU SDK (signature pad protocol type); written from its callers in 003_peripherals.
package com.WacomGSS.STU.Protocol;

/** Screen size in pixels, tablet size in tablet units and the tablet resolution. */
public class Capability {
	private final int tabletMaxX;
	private final int tabletMaxY;
	private final int resolution;
	private final int screenWidth;
	private final int screenHeight;

	public Capability(int tabletMaxX, int tabletMaxY, int resolution, int screenWidth, int screenHeight) {
		this.tabletMaxX = tabletMaxX;
		this.tabletMaxY = tabletMaxY;
		this.resolution = resolution;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public int getTabletMaxX() {
		return tabletMaxX;
	}

	public int getTabletMaxY() {
		return tabletMaxY;
	}

	public int getResolution() {
		return resolution;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}
}
