/*
 * Builds the request side of the HTTP client view: a vertical split with the address bar and a
 * tabbed pane of header, authentication and proxy settings on top, and an entity-body editor with
 * clear, load and search controls below. The body editor always shows the document of the
 * transaction the tool model reports as focused, and on each focus change the panel moves its
 * single method listener from the old transaction to the new one. Whether the body editor and its
 * buttons are enabled depends on two inputs: whether the request method has an entity body, and
 * the tool model's UI mode. The constructor's order matters because the text pane must exist
 * before the search controller and drag-and-drop are set up, and the search controller must exist
 * before the bottom widgets are laid out.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.dnd.DropTarget;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListener;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListenerAdapter;
import net.cyvedex.nettool.httpmodel.tx.impl.SwingInputDataDocument;
import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.DragAndDropTextAreaTarget;
import net.cyvedex.swing.Icons;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.text.TextEditorPane;
import net.cyvedex.swing.text.search.TextSearchController;

/**
 * Owns the request widgets and exposes them through package-private getters; no action listeners
 * are attached to its buttons here, so their behavior is wired up by the callers of those getters.
 */
class RequestPanel {

	/**
	 * Keys for Resources.getString; a key absent from the bundle makes ResourceBundle.getString
	 * throw MissingResourceException while the panel is being built.
	 */
	private static final String RESOURCE_LOAD_FILE_BUTTON_TEXT = "RequestPanel.loadFileButton.text";

	private static final String RESOURCE_CLEAR_TEXT_AREA_BUTTON_TEXT = "RequestPanel.clearTextAreaButton.text";

	private static final String RESOURCE_SWITCH_ORIENTATION_BUTTON_TEXT = "RequestPanel.switchOrientationButton.text";

	private static final String RESOURCE_URL_FIELD_LABEL = "RequestPanel.urlField.label";

	private static final String RESOURCE_TABBED_PANE_AUTHENTICATION_TITLE = "RequestPanel.tabbedPane.authentication.title";

	private static final String RESOURCE_TABBED_PANE_COOKIES_TITLE = "RequestPanel.tabbedPane.cookies.title";

	private static final String RESOURCE_TABBED_PANE_PROXY_TITLE = "RequestPanel.tabbedPane.proxy.title";

	private static final String RESOURCE_COOKIE_PANEL_NOT_YET_IMPLEMENTED_TEXT = "RequestPanel.cookiePanel.notYetImplemented.text";

	private static final String RESOURCE_TABBED_PANE_HEADERS_TITLE = "RequestPanel.tabbedPane.headers.title";

	/**
	 * Created in createTextPanel; its document is replaced by the focused transaction's request
	 * entity document on every focus change.
	 */
	private JTextPane entityTextPane;

	private JButton clearButton;
	private JButton loadFileButton;

	private JPanel topPanel;

	private JPanel panel;
	private JPanel headerTablePanel;

	private JScrollPane textPanelScrollPane;

	private JButton switchOrientationButton;

	/**
	 * Search controller bound to the body editor; it supplies the find widgets laid out in
	 * createBottomWidgetPanel and is released by dispose.
	 */
	private TextSearchController sc;

	private final AddressBarController addressBar;

	private final JSplitPane splitPane;

	private final AuthenticationViewController authViewController;

	private final HttpClientModel toolModel;

	// Detached from the previous tx and attached to the newly focused one.
	private final HttpTxModelListener txListener;

	private ProxyViewController proxyViewController;

	/**
	 * Steps run in dependency order: the top panel, then the text panel (which sets
	 * entityTextPane), then the search controller, then the bottom widgets that read it, then
	 * drag-and-drop. Listeners are registered last, so callbacks only see fields that are already
	 * set.
	 */
	RequestPanel(HttpClientModel toolModel, JPanel headerTablePanel, AddressBarController urlWidgetController,
			AuthenticationViewController authViewController, ProxyViewController proxyViewController) {
		this.toolModel = toolModel;
		this.addressBar = urlWidgetController;
		this.panel = new JPanel(new BorderLayout());
		this.headerTablePanel = headerTablePanel;
		this.authViewController = authViewController;
		this.proxyViewController = proxyViewController;

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(createTopPanel());

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(createTextPanel(), BorderLayout.CENTER);
		// Must come after createTextPanel has assigned entityTextPane and before
		// createBottomWidgetPanel, which reads this controller's find label, field, buttons and
		// results label.
		this.sc = new TextSearchController(entityTextPane);
		bottomPanel.add(createBottomWidgetPanel(), BorderLayout.SOUTH);

		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPanel, bottomPanel);
		// Asks for a quarter of the height for the header and settings area, with the rest going
		// to the body editor.
		splitPane.setDividerLocation(0.25);
		panel.add(splitPane);

		this.initDragAndDrop();

		// When the method changes, the editor, both scroll bars and the clear and load buttons
		// follow hasEntityBody. Editing also needs EDIT mode: a method with a body in IN_PROGRESS
		// mode leaves the editor enabled but read-only.
		this.txListener = new HttpTxModelListenerAdapter() {
			@Override
			public void requestMethodModified(HttpTxModel tx, HttpMethod method) {
				boolean hasEntityBody = method.hasEntityBody();
				entityTextPane.setEnabled(hasEntityBody);
				entityTextPane.setEditable(hasEntityBody && toolModel.getUiMode() == HttpClientModel.UiMode.EDIT);
				textPanelScrollPane.getHorizontalScrollBar().setEnabled(hasEntityBody);
				textPanelScrollPane.getVerticalScrollBar().setEnabled(hasEntityBody);
				clearButton.setEnabled(hasEntityBody);
				loadFileButton.setEnabled(hasEntityBody);
			}
		};

		this.toolModel.addListener(new HttpClientModelListener() {
			@Override
			public void httpTxFocused(HttpTxModel previousTx, HttpTxModel newTx) {
				// previousTx is null on the first focus, when there is no listener to remove.
				if (previousTx != null) {
					previousTx.removeListener(txListener);
				}

				// The cast assumes every request entity is a SwingInputDataDocument; any other
				// type throws ClassCastException. newTx is dereferenced without a check, so it
				// must not be null.
				SwingInputDataDocument entity = (SwingInputDataDocument) newTx.getRequest().getRequestEntity();
				// Swapping the document rather than copying text means edits in the pane go
				// straight into the focused transaction's request entity.
				entityTextPane.setDocument(entity.getDocument());
				newTx.addListener(txListener);
			}

			@Override
			public void uiModeSwitched(final HttpClientModel.UiMode uiMode) {
				// Deferred with invokeLater so the widget changes run on the event dispatch
				// thread; the focused transaction is therefore read when the task runs, not when
				// the mode switched.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						handleUiModeSwitched(uiMode);
					}
				});
			}

		});
	}

	public void dispose() {
		this.sc.dispose();
	}

	/**
	 * In EDIT mode the clear button, load button and editor all follow hasEntity. IN_PROGRESS and
	 * every other mode keep the editor enabled only for methods with a body, always read-only,
	 * with both buttons off. Scroll bars are not touched here; only the method listener changes
	 * them.
	 */
	private void handleUiModeSwitched(HttpClientModel.UiMode uiMode) {
		// Needs a focused transaction with a request and method; a null anywhere in this chain
		// throws NullPointerException.
		boolean hasEntity = toolModel.getFocusedTx().getRequest().getMethod().hasEntityBody();
		switch (uiMode) {
		case EDIT:
			clearButton.setEnabled(hasEntity);
			entityTextPane.setEnabled(hasEntity);
			entityTextPane.setEditable(hasEntity);
			loadFileButton.setEnabled(hasEntity);
			break;
		case IN_PROGRESS:
			clearButton.setEnabled(false);
			entityTextPane.setEnabled(hasEntity);
			entityTextPane.setEditable(false);
			loadFileButton.setEnabled(false);
			break;
		default:
			clearButton.setEnabled(false);
			entityTextPane.setEnabled(hasEntity);
			entityTextPane.setEditable(false);
			loadFileButton.setEnabled(false);
		}
	}

	JPanel getPanel() {
		return this.panel;
	}

	String getTargetURL() {
		// Returns null when nothing is selected; a selected item that is not a String throws
		// ClassCastException.
		return (String) addressBar.getUrlComboBox().getSelectedItem();
	}

	void setTargetURL(URL url) {
		// Stores the URL's string form, matching what getTargetURL casts back to String; a null
		// url throws.
		addressBar.getUrlComboBox().setSelectedItem(url.toString());
	}

	private void initDragAndDrop() {
		// Drops onto the body editor are handled by DragAndDropTextAreaTarget, which is given the
		// same pane to write into.
		this.entityTextPane.setDropTarget(
				new DropTarget(this.entityTextPane, new DragAndDropTextAreaTarget(this.entityTextPane)));
	}

	/**
	 * Assigns the topPanel field, which the constructor then wraps in its own local panel. The
	 * action row goes north and the settings tabs fill the centre.
	 */
	private JPanel createTopPanel() {
		this.topPanel = new JPanel();
		this.topPanel.setLayout(new BorderLayout());
		this.topPanel.add(createTopActionPanel(), BorderLayout.NORTH);

		// Tabs for request headers, authentication and proxy settings
		JTabbedPane headerTabbedPane = new JTabbedPane();
		headerTabbedPane.addTab(Resources.getString(RESOURCE_TABBED_PANE_HEADERS_TITLE),
				Icons.getIcon("/org.eclipse.ui/icons/full/eview16/prop_ps.gif"), this.headerTablePanel);
		headerTabbedPane.addTab(Resources.getString(RESOURCE_TABBED_PANE_AUTHENTICATION_TITLE),
				Icons.getIcon("/org.eclipse.pde.ui/icons/obj16/link_obj.gif"),
				this.authViewController.getComponent());
		headerTabbedPane.addTab(Resources.getString(RESOURCE_TABBED_PANE_PROXY_TITLE),
				Icons.getIcon("/org.eclipse.jdt.ui/icons/full/obj16/correction_rename.gif"),
				this.proxyViewController.getComponent());
		this.topPanel.add(headerTabbedPane, BorderLayout.CENTER);
		// Makes the headers tab the one shown first.
		headerTabbedPane.setSelectedComponent(this.headerTablePanel);

		return this.topPanel;
	}

	/**
	 * Method combo box and URL label sit on the west side, the URL combo box stretches in the
	 * centre, and the send and orientation buttons sit on the east side, with struts adding fixed
	 * pixel gaps.
	 */
	private JPanel createTopActionPanel() {

		// URL Label
		JLabel urlLabel = new JLabel(Resources.getString(RESOURCE_URL_FIELD_LABEL));

		this.switchOrientationButton = ButtonFactory.getIconButton("/org.eclipse.ui/icons/full/eview16/default_persp.gif",
				Resources.getString(RESOURCE_SWITCH_ORIENTATION_BUTTON_TEXT));
		MiscSwingUtils.setComponentHeight(this.switchOrientationButton, 24);

		// Ties the label to the URL combo box, so the label's mnemonic and accessibility
		// information point at it.
		urlLabel.setLabelFor(this.addressBar.getUrlComboBox());

		JPanel containerPanel = new JPanel(new BorderLayout());
		containerPanel.setBorder(new EmptyBorder(4, 4, 6, 6));

		JPanel leftPanel = new JPanel();
		BoxLayout leftPanelLayout = new BoxLayout(leftPanel, BoxLayout.X_AXIS);
		leftPanel.setLayout(leftPanelLayout);

		leftPanel.add(Box.createHorizontalStrut(2));
		leftPanel.add(this.addressBar.getMethodComboBox());
		leftPanel.add(Box.createHorizontalStrut(8));
		leftPanel.add(urlLabel);
		leftPanel.add(Box.createHorizontalStrut(4));

		JPanel rightPanel = new JPanel();
		BoxLayout rightPanelLayout = new BoxLayout(rightPanel, BoxLayout.X_AXIS);
		rightPanel.setLayout(rightPanelLayout);

		rightPanel.add(Box.createHorizontalStrut(8));
		rightPanel.add(this.addressBar.getSendButton());
		rightPanel.add(Box.createHorizontalStrut(4));
		rightPanel.add(this.switchOrientationButton);

		containerPanel.add(leftPanel, BorderLayout.WEST);
		containerPanel.add(this.addressBar.getUrlComboBox(), BorderLayout.CENTER);
		containerPanel.add(rightPanel, BorderLayout.EAST);

		return containerPanel;
	}

	/**
	 * Sets entityTextPane and textPanelScrollPane, which the method listener later enables and
	 * disables together.
	 */
	private JPanel createTextPanel() {
		JPanel textPanel = new JPanel();
		textPanel.setLayout(new BorderLayout());
		this.entityTextPane = new TextEditorPane();
		this.textPanelScrollPane = new JScrollPane(this.entityTextPane);

		this.entityTextPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		textPanel.add(this.textPanelScrollPane, BorderLayout.CENTER);

		return textPanel;
	}

	/**
	 * Reads sc, so it must run after the search controller exists. Clear, load and find label go
	 * west, the find field stretches in the centre, and next, previous and the results label go
	 * east.
	 */
	private JPanel createBottomWidgetPanel() {
		this.clearButton = ButtonFactory.getIconButton("/org.eclipse.ui/icons/full/obj16/delete_obj.gif",
				Resources.getString(RESOURCE_CLEAR_TEXT_AREA_BUTTON_TEXT));
		this.loadFileButton = ButtonFactory.getIconButton("/org.eclipse.ui/icons/full/etool16/save_edit.gif",
				Resources.getString(RESOURCE_LOAD_FILE_BUTTON_TEXT));
		// Gives the results label 100 by 24 pixels and the find field 80 by 24 pixels, as
		// ResponsePanel does, so both search bars match.
		MiscSwingUtils.setComponentDimensions(this.sc.getFindResultsLabel(), 100, 24);
		MiscSwingUtils.setComponentDimensions(this.sc.getFindTextField(), 80, 24);

		JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		leftPanel.add(clearButton);
		leftPanel.add(Box.createHorizontalStrut(10));
		leftPanel.add(loadFileButton);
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

		return widgetPanel;
	}

	JButton getClearButton() {
		return this.clearButton;
	}

	JButton getLoadFileButton() {
		return this.loadFileButton;
	}

	JTextPane getTextArea() {
		return this.entityTextPane;
	}

	JButton getSwitchOrientationButton() {
		return this.switchOrientationButton;
	}

	JSplitPane getSplitPane() {
		return this.splitPane;
	}

}
