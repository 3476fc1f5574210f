/*
 * Keeps at most one connected STU tablet, which openTablet builds and closeTablet drops; the two
 * are synchronized against each other. SignatureHandler is attached as the tablet's handler with
 * this object as its listener, and notifyFinished receives each finished event, keeping the last
 * event and, after OK, the rendered image. The state sits in volatile fields, so the package
 * getters read the latest values from any thread.
 */
package net.pelnono.pos.peripherals.rest;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import com.WacomGSS.STU.STUException;
import com.WacomGSS.STU.Tablet;
import com.WacomGSS.STU.Protocol.Capability;
import com.WacomGSS.STU.Protocol.Information;

import net.pelnono.pos.peripherals.api.ISignatureEvent;
import net.pelnono.pos.peripherals.api.ISignatureListener;
import net.pelnono.pos.peripherals.api.SignPadButton;
import net.pelnono.pos.peripherals.signature.ButtonProperties;
import net.pelnono.pos.peripherals.signature.SignatureHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Opens the STU signature tablet, reads its information and capability, and joins SignatureHandler
 * to it with the three pad buttons in a row along the bottom of the pad's screen. Clear and Cancel
 * start the signature over; OK renders the collected strokes into the signature image.
 */
@Component
public class SignatureDeviceController implements ISignatureListener {
	protected static final Logger LOGGER = LoggerFactory.getLogger(SignatureDeviceController.class);

	private volatile Tablet tablet;
	private volatile Information information;
	private volatile Capability capability;
	private volatile SignatureHandler signatureHandler;
	private volatile BufferedImage signatureImage;
	private volatile ISignatureEvent lastEvent;

	public synchronized void openTablet() {
		// A connected tablet is kept as it is, so a repeated call does nothing.
		if (tablet != null && tablet.isConnected())
			return;
		Tablet t = new Tablet();
		try {
			t.connect();
			information = t.getInformation();
			capability = t.getCapability();
			int w = capability.getScreenWidth();
			int h = capability.getScreenHeight();
			// The button bar is one sixth of the screen height, split into thirds. For an 800 by
			// 480 screen, bh is 80 and the buttons are 266 wide at x 0, 266 and 533, y 400, with
			// Cancel left, Clear in the middle and OK right.
			int bh = h / 6;
			HashMap<SignPadButton, ButtonProperties> btns = new HashMap<SignPadButton, ButtonProperties>();
			SignPadButton[] order = { SignPadButton.buttonCancel, SignPadButton.buttonClear, SignPadButton.buttonOk };
			for (int i = 0; i < order.length; i++) {
				btns.put(order[i], new ButtonProperties(new Rectangle(i * w / 3, h - bh, w / 3, bh)));
			}
			// The handler is cleared and given this listener before it is attached, and the field
			// tablet is set last, so the early-return check only sees a tablet after a complete
			// setup.
			signatureHandler = new SignatureHandler(capability, btns);
			signatureHandler.clear();
			signatureHandler.addListener(this);
			t.addTabletHandler(signatureHandler);
			tablet = t;
			LOGGER.info("signature pad {} opened", information.getModelName());
		} catch (STUException e) {
			LOGGER.info("signature pad not opened: {}", e.getMessage());
			// On failure the connection is dropped and information and capability are reset, while
			// tablet and signatureHandler keep their earlier values.
			if (t.isConnected())
				t.disconnect();
			information = null;
			capability = null;
		}
	}

	public synchronized void closeTablet() {
		if (tablet != null) {
			// The handler, capability and last image stay in place after closing.
			tablet.disconnect();
			tablet = null;
			LOGGER.info("signature pad closed");
		}
	}

	@Override
	public void notifyFinished(ISignatureEvent event) {
		// Reads the volatile fields once, so one event uses one handler and one capability even if
		// openTablet replaces them meanwhile.
		SignatureHandler handler = signatureHandler;
		Capability cap = capability;
		lastEvent = event;
		// A failed report is stored as lastEvent but does not clear the handler.
		if (event.getException() != null) {
			LOGGER.error("signature pad report failed", event.getException());
			return;
		}
		LOGGER.debug("signature pad: {} with {} samples", event.getButton(), event.getPenData().size());
		if (event.getButton() == SignPadButton.buttonOk) {
			// OK renders the strokes at full screen size; Clear and Cancel skip this, and the
			// handler is cleared in every case that gets this far.
			signatureImage = handler.getSignatureBitmap(cap.getScreenWidth(), cap.getScreenHeight());
		}
		handler.clear();
	}

	public Information getInformation() {
		return information;
	}

	public Capability getCapability() {
		return capability;
	}

	Tablet getTablet() {
		return tablet;
	}

	SignatureHandler getSignatureHandler() {
		return signatureHandler;
	}

	ISignatureEvent getLastEvent() {
		return lastEvent;
	}

	BufferedImage getSignatureImage() {
		return signatureImage;
	}
}
