package net.cyvedex.swing;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * A table cell editor over a text field; its value is the field's text, never null.
 */
public class TextFieldCellEditor extends DefaultCellEditor {

	public TextFieldCellEditor() {
		// DefaultCellEditor over a text field starts editing on a double click.
		super(new JTextField());
	}
}
