/*
 * Builds the read-only response view: a vertical split with a status and header text pane on top
 * and an entity-body pane below. The body pane carries a save button and a search bar bound to the
 * body text. Both panes start empty and non-editable. Nothing here fills them after construction,
 * so their content arrives through the getters.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.text.TextEditorPane;
import net.cyvedex.swing.text.search.TextSearchController;

class ResponsePanel {

	private static final String RESOURCE_SAVE_BUTTON_TEXT = "ResponsePanel.saveButton.text";

	private JTextPane entityTextPane;
	private JScrollPane entityScrollPane;

	private JTextPane headerTextPane;
	private JScrollPane headerScrollPane;

	private JPanel entityContainerPanel = new JPanel();
	private JPanel headerContainerPanel;

	private JSplitPane splitPane;

	private JButton saveDataButton;

	private final TextSearchController sc;

	/**
	 * The search controller is created right after the body pane, because its find widgets are
	 * laid out in the bar beneath it. The toolModel argument is not read here.
	 */
	ResponsePanel(HttpClientModel toolModel) {
		this.entityContainerPanel.setLayout(new BorderLayout());

		this.entityTextPane = new TextEditorPane();
		this.sc = new TextSearchController(entityTextPane);

		// Read-only because the body pane only displays a received response; the search controller
		// still works on it.
		this.entityTextPane.setEditable(false);
		this.entityTextPane.setForeground(Color.darkGray);
		this.entityTextPane.setBackground(Color.white);
		this.entityTextPane.setText("");
		this.entityTextPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.entityScrollPane = new JScrollPane(this.entityTextPane);

		this.entityContainerPanel.add(this.entityScrollPane, BorderLayout.CENTER);

		this.saveDataButton = ButtonFactory.getIconButton("/org.eclipse.ui/icons/full/etool16/saveas_edit.gif",
				Resources.getString(RESOURCE_SAVE_BUTTON_TEXT));
		// Same sizes as the request panel's search bar: the results label at 100 by 24 pixels and
		// the find field at 80 by 24 pixels.
		MiscSwingUtils.setComponentDimensions(this.sc.getFindResultsLabel(), 100, 24);
		MiscSwingUtils.setComponentDimensions(this.sc.getFindTextField(), 80, 24);

		// The save button and find label sit on the west, the find field stretches in the centre,
		// and next, previous and the results label sit on the east, mirroring the request panel's
		// bottom bar.
		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		leftPanel.add(this.saveDataButton);
		leftPanel.add(Box.createHorizontalStrut(10));
		leftPanel.add(sc.getFindLabel());
		leftPanel.add(Box.createHorizontalStrut(5));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.add(Box.createHorizontalStrut(4));
		buttonPanel.add(sc.getFindNextButton());
		buttonPanel.add(Box.createHorizontalStrut(4));
		buttonPanel.add(sc.getFindPreviousButton());
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(sc.getFindResultsLabel());
		buttonPanel.add(Box.createHorizontalStrut(10));

		JPanel widgetPanel = new JPanel(new BorderLayout());
		widgetPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
		widgetPanel.add(buttonPanel, BorderLayout.EAST);
		widgetPanel.add(sc.getFindTextField(), BorderLayout.CENTER);
		widgetPanel.add(leftPanel, BorderLayout.WEST);

		// The search bar sits below the body's scroll pane inside the same container, so it is
		// moved along with the body whenever the split changes.
		this.entityContainerPanel.add(widgetPanel, BorderLayout.SOUTH);

		this.headerContainerPanel = new JPanel();
		this.headerContainerPanel.setLayout(new BorderLayout());
		// Set up like the body pane, with the same colors, empty start and border, but with no
		// search controller attached.
		this.headerTextPane = new TextEditorPane();
		this.headerTextPane.setEditable(false);
		this.headerTextPane.setForeground(Color.darkGray);
		this.headerTextPane.setBackground(Color.white);
		this.headerTextPane.setText("");
		this.headerTextPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.headerScrollPane = new JScrollPane(this.headerTextPane);
		this.headerContainerPanel.add(this.headerScrollPane, BorderLayout.CENTER);

		BorderFactory.createTitledBorder("Response Status & Headers");

		this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.headerContainerPanel, this.entityContainerPanel);
		// When the split pane is resized, the header area gets 20% of the change and the body 80%.
		// For example, growing by 100 pixels adds 20 to the headers and 80 to the body.
		this.splitPane.setResizeWeight(0.2f);
	}

	/**
	 * Releases the search controller; call this when the panel is discarded.
	 */
	void dispose() {
		sc.dispose();
	}

	/**
	 * Returns the same split pane as getSplitPane, which is the panel's top-level component.
	 */
	JSplitPane getPanel() {
		return this.splitPane;
	}

	JButton getSaveFileButton() {
		return this.saveDataButton;
	}

	JTextPane getEntityTextPane() {
		return this.entityTextPane;
	}

	JTextPane getHeaderTextPane() {
		return this.headerTextPane;
	}

	JSplitPane getSplitPane() {
		return this.splitPane;
	}

}
