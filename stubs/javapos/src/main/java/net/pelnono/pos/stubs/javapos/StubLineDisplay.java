// Stand-in for a JavaPOS line display service (no hardware here).
package net.pelnono.pos.stubs.javapos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;

/**
 * A two-row, twenty-column display. Window 0 is the whole display; createWindow adds a window
 * with its own text that shows in its viewport, scrolled by scrollText. The screen is window 0
 * with every window's viewport laid over it.
 */
public class StubLineDisplay extends StubService {
	private static final int ROWS = 2;
	private static final int COLUMNS = 20;

	private static class Window {
		final int vpRow, vpColumn, vpHeight, vpWidth;
		final char[][] text;
		int row, column, top, left;

		Window(int vpRow, int vpColumn, int vpHeight, int vpWidth, int height, int width) {
			this.vpRow = vpRow;
			this.vpColumn = vpColumn;
			this.vpHeight = vpHeight;
			this.vpWidth = vpWidth;
			text = new char[height][width];
			for (char[] line : text)
				Arrays.fill(line, ' ');
		}
	}

	private final List<Window> windows = new ArrayList<>(List.of(new Window(0, 0, ROWS, COLUMNS, ROWS, COLUMNS)));
	private int currentWindow;
	private int marqueeType = LineDisplayConst.DISP_MT_NONE;
	private int deviceBrightness = 100;

	/** What the display shows, one string per row. */
	public synchronized List<String> getScreen() {
		char[][] screen = new char[ROWS][];
		for (int r = 0; r < ROWS; r++)
			screen[r] = windows.get(0).text[r].clone();
		for (Window w : windows.subList(1, windows.size()))
			for (int r = 0; r < w.vpHeight && r + w.top < w.text.length; r++)
				for (int c = 0; c < w.vpWidth && c + w.left < w.text[0].length; c++)
					screen[w.vpRow + r][w.vpColumn + c] = w.text[r + w.top][c + w.left];
		List<String> rows = new ArrayList<>();
		for (char[] row : screen)
			rows.add(new String(row));
		return rows;
	}

	public int getDeviceRows() {
		return ROWS;
	}

	public int getDeviceColumns() {
		return COLUMNS;
	}

	public int getCurrentWindow() {
		return currentWindow;
	}

	public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight,
			int windowWidth) throws JposException {
		checkEnabled();
		if (viewportRow < 0 || viewportColumn < 0 || viewportHeight < 1 || viewportWidth < 1
				|| viewportRow + viewportHeight > ROWS || viewportColumn + viewportWidth > COLUMNS
				|| windowHeight < viewportHeight || windowWidth < viewportWidth)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "window does not fit the display");
		windows.add(new Window(viewportRow, viewportColumn, viewportHeight, viewportWidth, windowHeight, windowWidth));
		currentWindow = windows.size() - 1;
	}

	public void destroyWindow() throws JposException {
		checkEnabled();
		if (currentWindow == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "window 0 cannot be destroyed");
		windows.remove(currentWindow);
		currentWindow = 0;
	}

	public void clearText() throws JposException {
		checkEnabled();
		Window w = windows.get(currentWindow);
		for (char[] line : w.text)
			Arrays.fill(line, ' ');
		w.row = w.column = w.top = w.left = 0;
	}

	public void displayText(String data, int attribute) throws JposException {
		checkEnabled();
		Window w = windows.get(currentWindow);
		// The attribute is ignored, so blinking or reverse text shows as plain characters, whereas
		// a UnifiedPOS line display applies it to the text it writes.
		write(w, w.row, w.column, data);
	}

	public void displayTextAt(int row, int column, String data, int attribute) throws JposException {
		checkEnabled();
		Window w = windows.get(currentWindow);
		if (row < 0 || row >= w.text.length || column < 0 || column >= w.text[0].length)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "position outside the window");
		write(w, row, column, data);
	}

	/** Writes on from the position, wrapping to the next row; text past the last row is dropped. */
	private void write(Window w, int row, int column, String data) {
		for (char ch : data.toCharArray()) {
			if (row >= w.text.length)
				break;
			w.text[row][column] = ch;
			if (++column == w.text[0].length) {
				column = 0;
				row++;
			}
		}
		w.row = Math.min(row, w.text.length - 1);
		w.column = column;
	}

	public void scrollText(int direction, int units) throws JposException {
		checkEnabled();
		Window w = windows.get(currentWindow);
		switch (direction) {
		case LineDisplayConst.DISP_ST_UP:
			w.top = Math.min(w.top + units, w.text.length - w.vpHeight);
			break;
		case LineDisplayConst.DISP_ST_DOWN:
			w.top = Math.max(w.top - units, 0);
			break;
		case LineDisplayConst.DISP_ST_LEFT:
			w.left = Math.min(w.left + units, w.text[0].length - w.vpWidth);
			break;
		case LineDisplayConst.DISP_ST_RIGHT:
			w.left = Math.max(w.left - units, 0);
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown scroll direction " + direction);
		}
	}

	public boolean getCapHMarquee() {
		return true;
	}

	public int getMarqueeType() {
		return marqueeType;
	}

	public void setMarqueeType(int marqueeType) throws JposException {
		checkEnabled();
		if (currentWindow == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no marquee on window 0");
		// The marquee type is only stored and the window's text never moves by itself, whereas a
		// UnifiedPOS display starts the marquee scrolling once the type is not DISP_MT_NONE.
		this.marqueeType = marqueeType;
	}

	/**
	 * The marquee format and the waits set here and below are accepted and dropped. A UnifiedPOS
	 * display keeps them as properties that steer marquee and teletype output.
	 */
	public void setMarqueeFormat(int marqueeFormat) throws JposException {
		checkEnabled();
	}

	public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException {
		checkEnabled();
	}

	public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
		checkEnabled();
	}

	public void setInterCharacterWait(int interCharacterWait) throws JposException {
		checkEnabled();
	}

	public boolean getCapBrightness() {
		return true;
	}

	public void setDeviceBrightness(int deviceBrightness) throws JposException {
		checkEnabled();
		if (deviceBrightness < 0 || deviceBrightness > 100)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "brightness out of range");
		this.deviceBrightness = deviceBrightness;
	}

	public int getDeviceBrightness() {
		return deviceBrightness;
	}
}
