// Stand-in for a JavaPOS receipt printer service (no hardware here).
package net.pelnono.pos.stubs.javapos;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A receipt printer that prints onto a paper roll kept in memory: text, the escape sequences for
 * line feeds and stored logos, barcodes and bitmaps (as one line naming what was printed), and
 * cuts, which end the current receipt. Each printed line is also logged.
 */
public class StubPOSPrinter extends StubService {
	private static final Logger LOGGER = LoggerFactory.getLogger(StubPOSPrinter.class);
	private static final Pattern ESCAPE = Pattern.compile("\u001b\\|(\\d+)(lF|B)|\u001bi|\u001bd(.)");

	private final StringBuilder receipt = new StringBuilder();
	private final List<String> cutReceipts = new ArrayList<>();
	private final Map<Integer, BufferedImage> storedBitmaps = new HashMap<>();
	private int mapMode = POSPrinterConst.PTR_MM_DOTS;
	private boolean recLetterQuality;

	/** The receipts cut so far and, last, the one being printed. */
	public synchronized List<String> getPaper() {
		List<String> paper = new ArrayList<>(cutReceipts);
		paper.add(receipt.toString());
		return paper;
	}

	public void setMapMode(int mapMode) throws JposException {
		checkEnabled();
		this.mapMode = mapMode;
	}

	public void setRecLetterQuality(boolean recLetterQuality) throws JposException {
		checkEnabled();
		this.recLetterQuality = recLetterQuality;
	}

	/** 80 mm paper with 72 mm print width: 576 dots, or 7200 in 1/100 mm. */
	public int getRecLineWidth() {
		return mapMode == POSPrinterConst.PTR_MM_METRIC ? 7200 : 576;
	}

	public int getRecLinesToPaperCut() {
		// This is a fixed count, whereas a real service reports the value for its own printer.
		return 4;
	}

	public boolean getCapRecPapercut() {
		return true;
	}

	public boolean getCapRecBarCode() {
		return true;
	}

	public boolean getCapRecBitmap() {
		return true;
	}

	public void printNormal(int station, String data) throws JposException {
		checkStation(station);
		Matcher m = ESCAPE.matcher(data);
		int last = 0;
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			out.append(data, last, m.start());
			last = m.end();
			if ("lF".equals(m.group(2))) {
				out.append("\n".repeat(Integer.parseInt(m.group(1))));
			} else if ("B".equals(m.group(2))) {
				BufferedImage img = storedBitmaps.get(Integer.parseInt(m.group(1)));
				if (img == null)
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "no bitmap " + m.group(1) + " stored");
				out.append(describe("BITMAP " + m.group(1), img));
			} else if (m.group(3) != null) {
				out.append("\n".repeat(m.group(3).charAt(0)));
			} else {
				cut(out);
			}
		}
		out.append(data.substring(last));
		print(out.toString());
		count("LinePrintedCount");
	}

	public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosition)
			throws JposException {
		checkStation(station);
		if (data == null || data.isEmpty() || width <= 0 || width > getRecLineWidth())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "barcode data or width out of range");
		// The barcode goes onto the paper as one text line naming its symbology and data, and
		// height, alignment and text position are ignored, whereas a real JavaPOS printer prints
		// the symbol itself.
		print("[BARCODE " + symbology + " " + data + "]\n");
		count("BarcodePrintedCount");
	}

	public void printBitmap(int station, String fileName, int width, int alignment) throws JposException {
		checkStation(station);
		// Width and alignment are ignored here, and the image becomes one text line with its file
		// name and pixel size, where a real printer prints the bitmap.
		print(describe("BITMAP " + new File(fileName).getName(), read(fileName)) + "\n");
	}

	public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException {
		checkStation(station);
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "bitmap data not readable");
			print(describe("BITMAP memory", img) + "\n");
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "bitmap data not readable", e);
		}
	}

	public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment) throws JposException {
		checkStation(station);
		storedBitmaps.put(bitmapNumber, read(fileName));
	}

	public void cutPaper(int percentage) throws JposException {
		checkEnabled();
		StringBuilder out = new StringBuilder();
		cut(out);
		print(out.toString());
	}

	private void cut(StringBuilder out) {
		print(out.toString());
		out.setLength(0);
		cutReceipts.add(receipt.toString());
		receipt.setLength(0);
		LOGGER.info("{} ----- cut -----", getPhysicalDeviceName());
		count("CutCount");
	}

	private void print(String text) {
		receipt.append(text);
		if (!text.isEmpty())
			LOGGER.info("{} prints: {}", getPhysicalDeviceName(), text.stripTrailing());
	}

	private String describe(String what, BufferedImage img) {
		return "[" + what + " " + img.getWidth() + "x" + img.getHeight() + "]";
	}

	private BufferedImage read(String fileName) throws JposException {
		try {
			BufferedImage img = ImageIO.read(new File(fileName));
			if (img != null)
				return img;
		} catch (IOException e) {
			// answered below
		}
		throw new JposException(JposConst.JPOS_E_NOEXIST, "bitmap file " + fileName + " not readable");
	}

	private void checkStation(int station) throws JposException {
		checkEnabled();
		if (station != POSPrinterConst.PTR_S_RECEIPT)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "only the receipt station is present");
	}
}
