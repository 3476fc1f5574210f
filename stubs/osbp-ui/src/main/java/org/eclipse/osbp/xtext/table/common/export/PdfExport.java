/*
 * Stand-in for the OSBP PDF export of a table (the host is served by no registry): a plain PDF
 * that lists the title and one text line per row in Courier, as many pages as the rows need.
 */
package org.eclipse.osbp.xtext.table.common.export;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osbp.ui.api.themes.IThemeResourceService;
import org.eclipse.osbp.xtext.table.common.CellSetFilterTable;

public class PdfExport extends TableExport {

	private static final int LINES_PER_PAGE = 60;

	/**
	 * This stub ignores the theme service.
	 */
	public PdfExport(CellSetFilterTable table, IThemeResourceService themeResourceService) {
		super(table);
	}

	private static String pdfText(String text) {
		// Characters outside printable ASCII become '?', so accented or non-Latin text is lost in
		// this stub.
		return text.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	protected byte[] content() {
		List<String> texts = new ArrayList<>();
		texts.add(getReportTitle());
		for (List<String> line : lines()) {
			// Each row becomes one text line joined by ' | ' that is never wrapped, so long rows
			// run off the page.
			texts.add(String.join(" | ", line));
		}
		int pages = (texts.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int p = 0; p < pages; p++) {
			kids.append(4 + 2 * p).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
		for (int p = 0; p < pages; p++) {
			StringBuilder stream = new StringBuilder("BT /F1 8 Tf 30 810 Td 11 TL\n");
			for (String text : texts.subList(p * LINES_PER_PAGE, Math.min(texts.size(), (p + 1) * LINES_PER_PAGE))) {
				stream.append('(').append(pdfText(text)).append(") Tj T*\n");
			}
			stream.append("ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
					+ "/Contents " + (5 + 2 * p) + " 0 R >>");
			objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		out.writeBytes(pdf.toString().getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	protected String extension() {
		return "pdf";
	}
}
