/*
 * Document filter that strips carriage returns from all inserted or replacing text, keeping line
 * feeds.
 */
package net.cyvedex.swing;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class StripCRLFDocumentFilter extends DocumentFilter {
	@Override
	public void insertString(FilterBypass fb, int offset, String text,
			AttributeSet attr) throws BadLocationException {
		text = cleanText(text, false);
		super.insertString(fb, offset, text, attr);
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text,
			AttributeSet attrs) throws BadLocationException {
		text = cleanText(text, false);
		super.replace(fb, offset, length, text, attrs);
	}

	/**
	 * Both callers pass false, so "\r" is deleted outright. The true branch swaps each one for a
	 * space, which keeps the text length. Null passes through.
	 */
	private static String cleanText(String text, boolean preserveOffsets) {
		if (text == null) {
			return null;
		} else if (preserveOffsets) {
			return text.replace('\r', ' ');
		} else {
			return text.replaceAll("\r", "");
		}
	}
}
