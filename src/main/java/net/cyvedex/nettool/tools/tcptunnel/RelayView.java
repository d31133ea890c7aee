package net.cyvedex.nettool.tools.tcptunnel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.text.search.TextSearchController;

/**
 * Builds the widgets for one relay direction: a scrolling text pane with a save button and find
 * bar below it. The caller shows the result through getContentPanel().
 */
public class RelayView {
	private final JButton saveDataButton;
	private final JTextPane textPane;
	private final JPanel contentPanel;
	private final JScrollPane scrollPane;

	/**
	 * Creates a new RelayView.
	 */
	RelayView(JTextPane textPane, TextSearchController textSearchController) {

		this.textPane = textPane;

		// Keeps the text off the edges of the scroll pane.
		this.textPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.textPane.setEditable(true);
		this.textPane.setEnabled(true);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
	    
		scrollPane = new JScrollPane(this.textPane,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		/*
		 * Construct the bottom panel to hold search and toolbar widgets.
		 */
		// Create our various widgets.
		saveDataButton = ButtonFactory.getIconButton(
				"/org.eclipse.ui/icons/full/etool16/saveas_edit.gif",
				"Save Data...");
		
		// Explicitly size the results label.
		MiscSwingUtils.setComponentDimensions(textSearchController.getFindResultsLabel(), 100, 24);
		
		// Place the save button and the find label on the left hand side,
		// then the find text field in the center, and the 2 buttons and
		// the results label on the right hand side.
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
	    // The find label sits right of the save button, separated by a 10px strut, so it reads as
	    // the label for the centred text field.
	    leftPanel.add(saveDataButton);
	    leftPanel.add(Box.createHorizontalStrut(10));
		leftPanel.add(textSearchController.getFindLabel());
		leftPanel.add(Box.createHorizontalStrut(5));
		
		// Holds the find next/previous buttons and the result label, spaced by struts because the
		// FlowLayout gap is zero.
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.add(Box.createHorizontalStrut(4));
		buttonPanel.add(textSearchController.getFindNextButton());
		buttonPanel.add(Box.createHorizontalStrut(4));
		buttonPanel.add(textSearchController.getFindPreviousButton());
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(textSearchController.getFindResultsLabel());
		buttonPanel.add(Box.createHorizontalStrut(10));
		
		JPanel widgetPanel = new JPanel(new BorderLayout());
		widgetPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		widgetPanel.add(buttonPanel, BorderLayout.EAST);
		// CENTER lets the find field take whatever width the EAST and WEST panels leave over.
		widgetPanel.add(textSearchController.getFindTextField(), BorderLayout.CENTER);
		widgetPanel.add(leftPanel, BorderLayout.WEST);
		
		// Put the panels in their final location.
		contentPanel.add(scrollPane, BorderLayout.CENTER);
		// The search bar stays pinned below the scroll pane and keeps its height when resized.
		contentPanel.add(widgetPanel, BorderLayout.SOUTH);
	}

	JButton getSaveDataButton() {
		return saveDataButton;
	}

	JTextPane getTextPane() {
		return textPane;
	}

	JPanel getContentPanel() {
		return contentPanel;
	}
}
