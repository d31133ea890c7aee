package net.cyvedex.swing;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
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
		// Each size is read once and then fixed. The widths keep their current values and won't
		// follow later changes to the content.
		component.setPreferredSize(new Dimension(component.getPreferredSize().width, height));
		component.setMinimumSize(new Dimension(component.getMinimumSize().width, height));
		component.setMaximumSize(new Dimension(component.getMaximumSize().width, height));
	}

	/**
	 * Runs the configuration on the combo box's editor now and again on each editor that a look
	 * and feel switch installs later, so its settings and listeners stay on the editor in use.
	 */
	public static void configureComboBoxEditor(JComboBox<?> comboBox, final Runnable configuration) {
		// Configures the editor installed now.
		configuration.run();
		comboBox.addPropertyChangeListener("editor", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// A null value means the editor was removed, so there is nothing to configure.
				if (event.getNewValue() != null) {
					configuration.run();
				}
			}
		});
	}

	/**
	 * Returns the whole text of the document.
	 */
	public static String documentToString(Document document) {
		try {
			// Offset 0 and the length are always in range, so this exception means the document
			// itself is broken.
			return document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}
