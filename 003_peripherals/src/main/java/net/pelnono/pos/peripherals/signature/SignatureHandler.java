/*
 * Receives reports from an STU signature tablet, maps every pen sample to screen coordinates and
 * runs a small state machine that decides whether a pen-down began on one of the configured button
 * rectangles or on the inking area. Inking samples build up in a shared list. When the pen is
 * lifted inside the same button rectangle it went down on, every registered listener is notified
 * with that button and a converted copy of the samples. Encrypted, option and time-count reports
 * all go through the same onPenData path. clear() must run before the first pen sample, because it
 * is what sets the initial button state; getSignatureBitmap later renders the collected samples
 * into a cropped image.
 */
package net.pelnono.pos.peripherals.signature;

import com.WacomGSS.STU.ITabletHandler;
import com.WacomGSS.STU.Protocol.Capability;
import com.WacomGSS.STU.Protocol.DevicePublicKey;
import com.WacomGSS.STU.Protocol.EncryptionStatus;
import com.WacomGSS.STU.Protocol.EventDataKeyPad;
import com.WacomGSS.STU.Protocol.EventDataKeyPadEncrypted;
import com.WacomGSS.STU.Protocol.EventDataPinPad;
import com.WacomGSS.STU.Protocol.EventDataPinPadEncrypted;
import com.WacomGSS.STU.Protocol.EventDataSignature;
import com.WacomGSS.STU.Protocol.EventDataSignatureEncrypted;
import com.WacomGSS.STU.Protocol.PenData;
import com.WacomGSS.STU.Protocol.PenDataEncrypted;
import com.WacomGSS.STU.Protocol.PenDataEncryptedOption;
import com.WacomGSS.STU.Protocol.PenDataOption;
import com.WacomGSS.STU.Protocol.PenDataTimeCountSequence;
import com.WacomGSS.STU.Protocol.PenDataTimeCountSequenceEncrypted;
import com.WacomGSS.STU.STUException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.pelnono.pos.peripherals.api.ISignatureEvent;
import net.pelnono.pos.peripherals.api.ISignatureListener;
import net.pelnono.pos.peripherals.api.SignPadButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Tablet handler that collects pen data and detects signature pad button usage.
 *
 */

public class SignatureHandler implements ITabletHandler {

	protected static final Logger LOGGER = LoggerFactory.getLogger(SignatureHandler.class);

	/**
	 * Raw samples of the current signature, shared by onPenData, toExtPenData, getPenData and
	 * getSignatureBitmap; only samples of strokes that began outside every button are added, plus
	 * the pen-up samples that follow.
	 */
	private List<PenData> penData;
	private List<ISignatureListener> listeners;

	private Capability capability;
	/**
	 * Button rectangles in screen pixels; onPenData calls get for every SignPadButton value, so
	 * the map needs an entry for each one.
	 */
	private HashMap<SignPadButton, ButtonProperties> btns;

	private enum ButtonDownState {
		buttonUp, buttonDownInking, buttonDownNoninking, buttonCancelDown, buttonClearDown, buttonOkDown
	};

	/**
	 * Set only when the pen touches down while in buttonUp, so a whole stroke keeps the meaning of
	 * where it started; it returns to buttonUp on pen-up and in clear().
	 */
	private ButtonDownState buttonDown;

	/**
	 * Any value other than the three pad buttons yields buttonUp, which onPenData never treats as
	 * a button press.
	 */
	private static ButtonDownState buttonToState(SignPadButton button) {
		switch (button) {
		case buttonCancel:
			return ButtonDownState.buttonCancelDown;
		case buttonClear:
			return ButtonDownState.buttonClearDown;
		case buttonOk:
			return ButtonDownState.buttonOkDown;
		default:
			return ButtonDownState.buttonUp;
		}
	}

	/**
	 * Manage collection of strokes.
	 * 
	 * @param capability
	 *            capability of the tablet.
	 * @param btns
	 *            properties of the signature pad buttons.
	 */
	public SignatureHandler(Capability capability, HashMap<SignPadButton, ButtonProperties> btns) {
		this.capability = capability;
		this.btns = btns;

		listeners = new ArrayList<ISignatureListener>();

		penData = new ArrayList<PenData>();
	}

	public void addListener(ISignatureListener process) {
		listeners.add(process);
	}

	public void removeListener(ISignatureListener process) {
		listeners.remove(process);
	}

	@Override
	public void onDevicePublicKey(DevicePublicKey pKey) {
	}

	@Override
	public void onEncryptionStatus(EncryptionStatus encryptionStatus) {
	}

	/**
	 * Invoked when there is a communication error getting report data from the
	 * tablet. All listeners are notified with the error.
	 * 
	 * @param ex
	 *            STUException that contains the error information.
	 */
	@Override
	public void onGetReportException(STUException ex) {
		// Each listener gets its own event with no button and no pen data, carrying only the
		// exception.
		for (ISignatureListener process : listeners) {
			ISignatureEvent event = new SignatureEvent(null, null, ex);
			process.notifyFinished(event);
		}

	}

	/**
	 * Detects button usage.
	 * 
	 * @param pData
	 *            pen position on signature pad.
	 */
	@Override
	public void onPenData(PenData pData) {
		// The button rectangles are in screen pixels, so the sample is scaled from tablet units
		// first.
		Point2D pt = tabletToScreen(pData);

		SignPadButton btn = null;
		// The first rectangle that contains the point wins, in enum declaration order; btn stays
		// null when the point is outside all of them.
		for (SignPadButton button : SignPadButton.values()) {
			if (btns.get(button).getRectangle().contains(pt)) {
				btn = button;
				break;
			}
		}
		boolean isDwn = pData.getSw() != 0;
		if (isDwn) {
			// Only the transition from up classifies the stroke. For example, a pen landing inside
			// the OK rectangle gives buttonOkDown, and later samples that slide into the inking
			// area are still not recorded.
			if (buttonDown.equals(ButtonDownState.buttonUp)) {
				if (btn != null) {
					buttonDown = buttonToState(btn);
				} else {
					buttonDown = ButtonDownState.buttonDownInking;
				}
			}
			if (buttonDown.equals(ButtonDownState.buttonDownInking)) {
				penData.add(pData);
			}
		} else {
			if (!buttonDown.equals(ButtonDownState.buttonUp)) {
				if (buttonDown.equals(ButtonDownState.buttonCancelDown)
						|| buttonDown.equals(ButtonDownState.buttonClearDown)
						|| buttonDown.equals(ButtonDownState.buttonOkDown)) {
					// A button fires only if the pen lifts inside the same button it went down on;
					// lifting anywhere else ends the press without notifying anyone.
					if (btn != null && buttonToState(btn).equals(buttonDown)) {
						for (ISignatureListener process : listeners) {
							ISignatureEvent event = new SignatureEvent(btn, toExtPenData(), null);
							process.notifyFinished(event);
						}
					}
				}
				buttonDown = ButtonDownState.buttonUp;
			}
			// Once a signature has started, every pen-up sample is kept, which lets
			// getSignatureBitmap see where each stroke ends.
			if (!penData.isEmpty()) {
				penData.add(pData);
			}
		}
	}

	@Override
	public void onPenDataEncrypted(PenDataEncrypted penDataEncrypted) {
		// An encrypted report holds two samples; they are fed in order, so the state machine sees
		// them as consecutive samples.
		PenData p1 = penDataEncrypted.getPenData1();
		PenData p2 = penDataEncrypted.getPenData2();
		onPenData(p1);
		onPenData(p2);
	}

	@Override
	public void onPenDataEncryptedOption(PenDataEncryptedOption penDataEncryptedOption) {
		PenDataOption p1 = penDataEncryptedOption.getPenDataOption1();
		PenDataOption p2 = penDataEncryptedOption.getPenDataOption2();
		onPenData(p1);
		onPenData(p2);
	}

	@Override
	public void onPenDataOption(PenDataOption penDataOption) {
		onPenData(penDataOption);
	}

	@Override
	public void onPenDataTimeCountSequence(PenDataTimeCountSequence penDataTimeCountSequence) {
		onPenData(penDataTimeCountSequence);
	}

	@Override
	public void onPenDataTimeCountSequenceEncrypted(
			PenDataTimeCountSequenceEncrypted penDataTimeCountSequenceEncrypted) {
		onPenData(penDataTimeCountSequenceEncrypted);
	}

	@Override
	public void onEventDataPinPad(EventDataPinPad eventData) {
	}

	@Override
	public void onEventDataPinPadEncrypted(EventDataPinPadEncrypted eventData) {
	}

	/**
	 * Detects button usage to identify when the cancel, clear, and okay buttons
	 * have been pressed.
	 * 
	 * @param eventData
	 *            signature event of signature pad buttons.
	 */
	@Override
	public void onEventDataSignature(EventDataSignature eventData) {
		onSignatureEvent(eventData.getKeyValue());
	}

	@Override
	public void onEventDataKeyPad(EventDataKeyPad eventData) {
	}

	@Override
	public void onEventDataKeyPadEncrypted(EventDataKeyPadEncrypted eventData) {
	}

	/**
	 * Detects button usage to identify when the cancel, clear, and okay buttons
	 * have been pressed.
	 * 
	 * @param eventData
	 *            encrypted signature event of signature pad buttons.
	 */
	@Override
	public void onEventDataSignatureEncrypted(EventDataSignatureEncrypted eventData) {
		onSignatureEvent(eventData.getKeyValue());
	}

	/**
	 * Key values other than the three handled ones are ignored, and any exception thrown by a
	 * press handler is caught and dropped here.
	 */
	private void onSignatureEvent(byte keyValue) {
		try {
			switch (keyValue) {
			case 0: // Cancel
				pressCancelButton();
				break;
			case 1: // OK
				pressOkButton();
				break;
			case 2: // Clear
				pressClearButton();
				break;
			}
		} catch (Exception ex) {
		}
	}

	private void pressOkButton() throws STUException {
	}

	private void pressClearButton() throws STUException {

	}

	/**
	 * Discard the collected pen data.
	 */
	private void pressCancelButton() throws STUException {
		// Empties the list in place, so getPenData returns an empty list afterwards.
		penData.clear();
	}

	@Override
	public void onUnhandledReportData(byte[] data) {

	}

	/**
	 * @return pen data collected from a signature.
	 */
	public List<PenData> getPenData() {
		// Returns the live list, not a copy, so later samples and clear() change what the caller
		// holds.
		return penData;
	}

	/**
	 * Map signature pad coordinate to screen.
	 * 
	 * @param pData
	 * @return
	 */
	private Point2D.Float tabletToScreen(PenData pData) {
		// Linear scaling by screen size over the tablet maximum. With tablet max X 9600, screen
		// width 800 and x 4800, the result is 400. The float cast comes before the multiplication
		// so the division is not truncated as integer division.
		return new Point2D.Float(((float) pData.getX()) * capability.getScreenWidth() / capability.getTabletMaxX(),
				((float) pData.getY()) * capability.getScreenHeight() / capability.getTabletMaxY());
	}

	/**
	 * Map signature pad coordinate to a client area of the given size.
	 * 
	 * @param pData
	 * @param width
	 * @param height
	 * @return
	 */
	private Point2D.Float tabletToClient(PenData pData, int width, int height) {
		// Same scaling as tabletToScreen, but to the width and height passed in; used only by the
		// bitmap renderer.
		return new Point2D.Float(((float) pData.getX()) * width / capability.getTabletMaxX(),
				((float) pData.getY()) * height / capability.getTabletMaxY());
	}

	/**
	 * Clear datapoints for a signature.
	 */
	public void clear() {
		// Empties the list in place, so a reference obtained from getPenData sees it empty too,
		// and resets the state so the next pen-down is classified afresh.
		penData.clear();
		buttonDown = ButtonDownState.buttonUp;
	}

	/**
	 * Copies the ready flag, switch, pressure and coordinates into the API PenData type, so
	 * listeners receive their own objects rather than the tablet library's.
	 */
	private List<net.pelnono.pos.peripherals.api.PenData> toExtPenData() {
		List<net.pelnono.pos.peripherals.api.PenData> extPenData = new ArrayList<net.pelnono.pos.peripherals.api.PenData>();
		for (PenData pd : penData) {
			extPenData.add(new net.pelnono.pos.peripherals.api.PenData(pd.getRdy(), pd.getSw(), pd.getPressure(),
					pd.getX(), pd.getY()));
		}
		return extPenData;
	}

	/**
	 * Render the collected strokes to an image.
	 * 
	 * @param width
	 *            client area width.
	 * @param height
	 *            client area height.
	 * @return image.
	 */
	public BufferedImage getSignatureBitmap(int width, int height) {
		// The bounds are grown to enclose each touching sample in client coordinates.
		Rectangle area = new Rectangle(99999, 99999, -99999, -99999);
		for (PenData pData : penData) {
			if (pData.getSw() != 0) {
				area.add(tabletToClient(pData, width, height));
			}
		}

		// With no touching samples the rectangle keeps its negative size, so a 1 by 1 image is
		// produced instead.
		if ((area.getSize().height < 0) || (area.getSize().width < 0)) {
			area.setSize(1, 1);
		}

		// The image covers only the bounding box of the ink, which is why drawLine subtracts
		// area.x and area.y to move strokes to the origin.
		BufferedImage bitmap = new BufferedImage((int) area.getWidth(), (int) area.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D gfx = bitmap.createGraphics();

		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// A new TYPE_INT_RGB image starts out black, so the background is painted white before
		// drawing.
		gfx.setColor(Color.WHITE);
		gfx.fillRect(0, 0, (int) area.getWidth(), (int) area.getHeight());

		gfx.setColor(Color.BLACK);

		boolean isDown = false;

		Point2D.Float prev = new Point2D.Float();
		Point2D.Float curr = new Point2D.Float();

		for (PenData pData : penData) {
			if (pData.getSw() != 0) {
				// The first touching sample of a stroke only sets the start point; nothing is
				// drawn until the next one.
				if (!isDown) {
					isDown = true;
					curr = tabletToClient(pData, width, height);
				} else { // Down-move
					curr = tabletToClient(pData, width, height);

					// TODO more verification needed on using pressure to adjust
					// line width.
					float stroke = pData.getPressure() / 1024.0f * 5.0f;
					// Line width grows with pressure: a pressure of 512 gives 512 / 1024 * 5 =
					// 2.5.
					gfx.setStroke(new BasicStroke(stroke));

					gfx.drawLine((int) prev.x - area.x, (int) prev.y - area.y, (int) curr.x - area.x,
							(int) curr.y - area.y);
				}
				// prev follows the latest touching sample, so consecutive down samples are joined
				// into a polyline; a non-touching sample resets isDown, so the next stroke does
				// not connect to the previous one.
				prev = curr;
			} else { // Up-move
				if (isDown) {
					isDown = false;
				}
			}
		}

		// Releases the graphics context; the bitmap remains usable after this.
		gfx.dispose();

		return bitmap;
	}

}
