package net.pelnono.pos.peripherals.signature;

import java.awt.Rectangle;

/**
 * Where a sign-pad button lies on the pad's screen, in screen pixels.
 */
public class ButtonProperties {
	private final Rectangle rectangle;

	public ButtonProperties(Rectangle rectangle) {
		this.rectangle = rectangle;
	}

	public Rectangle getRectangle() {
		return rectangle;
	}
}
