package net.cyvedex.swing.text;

import java.awt.Component;

import javax.swing.JTextPane;

/**
 * A text pane whose lines don't wrap: in a scroll pane, long lines scroll horizontally.
 */
public class TextEditorPane extends JTextPane {

	@Override
	public boolean getScrollableTracksViewportWidth() {
		final Component parent = getParent();
		// Tracks the viewport width only while the content fits. Wider content keeps its preferred
		// width and scrolls.
		return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
	}
}
