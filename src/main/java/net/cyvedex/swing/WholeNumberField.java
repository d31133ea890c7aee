/*
 * Keeps a text field to digits by giving it a document that drops any non-digit insertion.
 */
package net.cyvedex.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes digits only.
 */
public class WholeNumberField extends JTextField {

	public WholeNumberField(int value, int columns) {
		super(columns);
		setText(String.valueOf(value));
	}

	@Override
	protected Document createDefaultModel() {
		return new PlainDocument() {
			@Override
			public void insertString(int offset, String s, AttributeSet a) throws BadLocationException {
				// An insert is kept or dropped whole: pasting "12a" adds nothing, and a minus sign
				// is never accepted.
				if (s != null && s.chars().allMatch(Character::isDigit)) {
					super.insertString(offset, s, a);
				}
			}
		};
	}
}
