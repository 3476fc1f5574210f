/*
 * Tests the signature pad controller without Spring. Each test opens the tablet, replays pen
 * points through getTablet().replay, and reads the outcome from getLastEvent, the signature
 * handler and the signature image. A button counts only when the pen goes down and comes up inside
 * the same button. Clear empties the collected pen data, and so does an EventDataSignature handed
 * to the handler.
 */
package net.pelnono.pos.peripherals.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import com.WacomGSS.STU.Protocol.EventDataSignature;
import com.WacomGSS.STU.Protocol.PenData;

import net.pelnono.pos.peripherals.api.ISignatureEvent;
import net.pelnono.pos.peripherals.api.SignPadButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignatureDeviceControllerTest {
	// the stand-in pad: 9600 x 6000 tablet units on a 320 x 200 screen, buttons along the bottom
	private static final PenData[] STROKE = { new PenData(1, 1, 600, 1000, 1000), new PenData(1, 1, 700, 3000, 2000),
			new PenData(1, 1, 650, 5000, 1500), new PenData(1, 0, 0, 5000, 1500) };
	/**
	 * Points are in tablet units; scaled to the 320 x 200 screen, 8500 x 5700 lands at about 283 x
	 * 190, in the bottom row.
	 */
	private static final PenData OK_DOWN = new PenData(1, 1, 500, 8500, 5700);
	private static final PenData OK_UP = new PenData(1, 0, 0, 8500, 5700);
	/**
	 * 4800 scales to x 160, the middle of the screen, in the same row as OK.
	 */
	private static final PenData CLEAR_DOWN = new PenData(1, 1, 500, 4800, 5700);
	private static final PenData CLEAR_UP = new PenData(1, 0, 0, 4800, 5700);

	/**
	 * JUnit makes a new test instance for each method, so each test gets its own controller.
	 */
	private final SignatureDeviceController pad = new SignatureDeviceController();

	@BeforeEach
	void open() {
		pad.openTablet();
	}

	@AfterEach
	void close() {
		pad.closeTablet();
	}

	@Test
	void strokeThenOkGivesSignatureAndClearStartsOver() throws Exception {
		assertEquals("STU-430", pad.getInformation().getModelName());
		pad.getTablet().replay(STROKE);
		pad.getTablet().replay(OK_DOWN, OK_UP);

		ISignatureEvent event = pad.getLastEvent();
		assertEquals(SignPadButton.buttonOk, event.getButton());
		// Only the four stroke points count; the OK press and lift are not added.
		assertEquals(4, event.getPenData().size());
		// Coordinates stay in tablet units, not screen pixels.
		assertEquals(3000, event.getPenData().get(1).getX());
		BufferedImage image = pad.getSignatureImage();
		assertTrue(image.getWidth() > 50 && image.getHeight() > 10);
		assertTrue(hasInk(image));

		pad.getTablet().replay(STROKE);
		pad.getTablet().replay(CLEAR_DOWN, CLEAR_UP);
		assertEquals(SignPadButton.buttonClear, pad.getLastEvent().getButton());
		assertTrue(pad.getSignatureHandler().getPenData().isEmpty());
	}

	@Test
	void pressOnOneButtonLiftedOnAnotherFiresNothing() throws Exception {
		pad.getTablet().replay(STROKE);
		// Down on OK and up on Clear must not count as either button.
		pad.getTablet().replay(OK_DOWN, CLEAR_UP);
		assertNull(pad.getLastEvent());
		pad.getTablet().replay(OK_DOWN, OK_UP);
		assertSame(SignPadButton.buttonOk, pad.getLastEvent().getButton());
		assertNotNull(pad.getSignatureImage());
	}

	@Test
	void cancelKeyThenANewSignature() throws Exception {
		pad.getTablet().replay(STROKE);
		pad.getSignatureHandler().onEventDataSignature(new EventDataSignature((byte) 0));
		assertTrue(pad.getSignatureHandler().getPenData().isEmpty());
		pad.getTablet().replay(STROKE);
		pad.getTablet().replay(OK_DOWN, OK_UP);
		assertTrue(hasInk(pad.getSignatureImage()));
	}

	private static boolean hasInk(BufferedImage image) {
		// Looks for any black pixel; the mask drops the alpha byte that getRGB returns.
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == 0)
					return true;
		return false;
	}
}
