package net.cyvedex.swing;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class MiscSwingUtils {

	/**
	 * Fixes the preferred, minimum and maximum size of the component.
	 */
	public static void setComponentDimensions(JComponent component, int width, int height) {
		final Dimension d = new Dimension(width, height);
		component.setPreferredSize(d);
		component.setMinimumSize(d);
		component.setMaximumSize(d);
	}

	/**
	 * Fixes the height of the component; its widths stay as the component wants them.
	 */
	public static void setComponentHeight(JComponent component, int height) {
		component.setPreferredSize(new Dimension(component.getPreferredSize().width, height));
		component.setMinimumSize(new Dimension(component.getMinimumSize().width, height));
		component.setMaximumSize(new Dimension(component.getMaximumSize().width, height));
	}

	/**
	 * Returns the whole text of the document.
	 */
	public static String documentToString(Document document) {
		try {
			return document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}
