/*
 * Builds and wires the Swing interface of an HTTP client tool around one shared HttpClientModel,
 * which the constructor hands to every sub-controller and panel. Buttons and menu items call the
 * execute methods, and each of these acts on the model's focused transaction. When the model
 * reports a focus change, HttpClientModelListenerImpl binds the response panes to that
 * transaction's documents and moves the single shared txListener onto it. txListener then turns
 * transaction lifecycle events into UI modes. The static initializer installs the document factory
 * and connection provider on HttpTxModel. acquireFocus and releaseFocus add this tool's menu to
 * the main menu bar and remove it.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListener;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListenerAdapter;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelRequestHeader;
import net.cyvedex.nettool.httpmodel.tx.HttpTxState;
import net.cyvedex.nettool.httpmodel.tx.impl.SwingInputDataDocument;
import net.cyvedex.nettool.httpmodel.tx.impl.SwingOutputDataDocument;
import net.cyvedex.nettool.httpmodel.tx.impl.SwingTransactionModelDocumentFactory;
import net.cyvedex.nettool.httpmodel.tx.impl.jakartahttpclient.HttpTxConnectionProviderImpl;
import net.cyvedex.nettool.main.model.ToolModel;
import net.cyvedex.nettool.main.model.ToolModelListener;
import net.cyvedex.nettool.main.ui.MainController;
import net.cyvedex.nettool.tools.httpclient.txtable.HttpTxTableController;
import net.cyvedex.nettool.tools.httpclient.txtable.HttpTxTableModel;
import net.cyvedex.nettool.tools.httpclient.txtable.HttpTxTableModelListener;
import net.cyvedex.nettool.util.IOUtils;
import net.cyvedex.swing.Icons;

/**
 * The controller for the HTTP Client tool.
 */
public class HttpClientController implements ToolModel {
	/**
	 * Keys passed to Resources.getString for menu titles, action texts, tool name and description,
	 * and the defaults used for a new transaction.
	 */
	private static final String RESOURCE_MENU_FOLLOW_REDIRECTS_ALL_METHODS_TEXT =
			"HttpClientController.menu.followRedirects.allMethods.text";

	private static final String RESOURCE_CONTROLLER_MENU_TITLE = 
			"HttpClientController.menu.title";

	private static final String RESOURCE_MENU_FOLLOW_REDIRECTS_TITLE = 
			"HttpClientController.menu.followRedirects.title";

	private static final String RESOURCE_MENU_FOLLOW_REDIRECTS_NEVER_TEXT = 
			"HttpClientController.menu.followRedirects.never.text";

	private static final String RESOURCE_MENU_FOLLOW_REDIRECTS_GET_HEAD_TEXT = 
			"HttpClientController.menu.followRedirects.getAndHeadOnly.text";

	private static final String RESOURCE_MENU_SWITCH_VIEW_TEXT = 
			"HttpClientController.menu.switchView.text";

	private static final String RESOURCE_ACTION_IMPORT_TEXT = 
			"HttpClientController.action.import.text";

	private static final String RESOURCE_ACTION_IMPORT_TOOLTIP = 
			"HttpClientController.action.import.toolTip";

	private static final String RESOURCE_NEW_TX_DEFAULT_URL = 
			"HttpClientController.newTx.default.url";

	private static final String RESOURCE_NEW_TX_DEFAULT_HOSTNAME = 
			"HttpClientController.newTx.default.hostname";

	private static final String RESOURCE_TOOL_NAME = 
			"HttpClientController.tool.name";

	private static final String RESOURCE_TOOL_DESCRIPTION = 
			"HttpClientController.tool.description";
	
	private static final String RESOURCE_MENU_COOKIES_TITLE = 
			"HttpClientController.menu.cookies.title";
	
	private static final String RESOURCE_MENU_COOKIES_ENABLED_TEXT = 
			"HttpClientController.menu.cookies.enabled.title";
	
	private static final String RESOURCE_MENU_COOKIES_DISABLED_TEXT = 
			"HttpClientController.menu.cookies.disabled.title";
	
	private static final String RESOURCE_MENU_COOKIES_CLEARCACHE_TEXT = 
			"HttpClientController.menu.cookies.clearCache.title";
	
	private static final String RESOURCE_MENUITEM_EXPORT_REQUEST_XML  = 
			"HttpClientController.menu.exportRequestXml.text";

	// widgets
	private final HttpTxTableController txTableController;
	/**
	 * All widget controllers receive the same clientModel, so changes made through one of them are
	 * seen by the others through that model.
	 */
	private final HttpHeaderTableController headerTableController;
	private final AuthenticationViewController authViewController;
	private final AddressBarController urlWidgetController;

	// the overall model for the http client
	private final HttpClientModel clientModel;

	// listener to the registered HttpTxModel
	private final HttpTxModelListener txListener;
	
	// ui components
	private final JPanel panel;
	
	// sub-section controllers
	private RequestPanel requestPanel;
	private ResponsePanel responsePanel;

	// components for layout
	private JSplitPane txTableRequestResponseSplitPane;
	/**
	 * The inner pane holds the request and response panels; the outer pane holds the inner pane
	 * above the transaction table.
	 */
	private JSplitPane requestResponseSplitPane;

	// the possible layouts of the request and response panels
	private static enum ViewOrientation {
		/**
		 * executeSwitchOrientation cycles through these in this order: VERTICAL_TOP_BOTTOM, then
		 * HORIZONTAL_TOP_BOTTOM, then HORIZONTAL_SIDE_BY_SIDE, then back to VERTICAL_TOP_BOTTOM.
		 */
		VERTICAL_TOP_BOTTOM, HORIZONTAL_SIDE_BY_SIDE, HORIZONTAL_TOP_BOTTOM
	}

	// the current orientation of the panels
	private ViewOrientation viewOrientation;

	// the redirect policy decided by the radio buttons
	private HttpTxModel.RedirectPolicy redirectPolicy = HttpTxModel.RedirectPolicy.GET_HEAD_METHODS;

	// the menu items of this controller
	private JMenu httpClientMenu;

	// window to handle proxy options
	private ProxyViewController proxyViewController;

	// tx import and export actions
	private ExportTxAction exportTxAction;
	/**
	 * Both actions are created in configureWidgetActions and read by createMenu.
	 */
	private ImportTxAction importTxAction;

	/**
	 * Construct a new controller for the HTTP client tool.
	 * 
	 */
	public HttpClientController() {
		// create the model for the application
		this.panel = new JPanel();
		// The panel is created first because the model's constructor takes it.
		this.clientModel = new HttpClientModel(this.panel);
		// Cookie handling starts from the stored configuration; the cookie radio items in
		// createMenu are initialised from the same setting.
		this.clientModel.getCookieSession().setEnabled(Globals.CONFIG.isCookiesEnabled());

		this.txTableController = new HttpTxTableController(this.clientModel);
		this.headerTableController = new HttpHeaderTableController(clientModel);
		this.urlWidgetController = new AddressBarController(this.clientModel);
		this.authViewController = new AuthenticationViewController(this.clientModel);
		this.proxyViewController = new ProxyViewController(this.clientModel);
		// Starting value of the orientation cycle; configureUi builds the matching side-by-side
		// inner split.
		this.viewOrientation = ViewOrientation.VERTICAL_TOP_BOTTOM;

		// ui elements and listeners that rely on them
		configureUi();
		configureWidgetActions();
		// createMenu must come after configureWidgetActions, because it reads exportTxAction and
		// importTxAction, which stay null until that method assigns them.
		createMenu();

		// listen for selections on the tx table and update focus on the model
		this.txTableController.getTableModel().addListener(
				new HttpTxTableModelListenerImpl());

		// create a new action listener to update UI components based on the
		// state of transactions.
		this.txListener = new HttpTxModelListenerImpl();

		// add ui listeners to the model
		this.clientModel.addListener(new HttpClientModelListenerImpl());

		// initial transaction
		executeNewHttpTransaction();
	}

	/**
	 * Builds the nested split panes that form the tool's panel; requestPanel and responsePanel
	 * must exist before configureWidgetActions attaches listeners to their buttons.
	 */
	private void configureUi() {

		// the main panel for our controller contains tables and other objects
		this.panel.setLayout(new BorderLayout());

		// the http request request and response panels
		this.requestPanel = new RequestPanel(clientModel,
				this.headerTableController.getPanel(), this.urlWidgetController,
				this.authViewController, this.proxyViewController);
		this.responsePanel = new ResponsePanel(this.clientModel);

		// setup the split pane to contain request and response side by side
		this.requestResponseSplitPane = new JSplitPane(
				JSplitPane.HORIZONTAL_SPLIT, this.requestPanel.getPanel(),
				this.responsePanel.getPanel());
		// Proportional location: 0.5 puts the divider halfway across the pane's current width.
		this.requestResponseSplitPane.setDividerLocation(0.5);

		// add the request pane to the top portion of the split pane with the
		// table
		this.txTableRequestResponseSplitPane = new JSplitPane(
				JSplitPane.VERTICAL_SPLIT, this.requestResponseSplitPane,
				this.txTableController.getPanel());
		// A resize weight of 0.9 gives 90% of any extra height to the request/response area and
		// 10% to the transaction table.
		this.txTableRequestResponseSplitPane.setResizeWeight(0.9f);

		// add this outer pane containing send and table to the panel
		this.panel.add(txTableRequestResponseSplitPane, BorderLayout.CENTER);

		// name the panel after the target URL and share space evenly
		this.panel.setName(this.requestPanel.getTargetURL());
		// Extra width is shared evenly between the request and response panels.
		this.requestResponseSplitPane.setResizeWeight(0.5);

		// if the request pane is large, then reduce its preferred width
		if (this.requestPanel.getPanel().getPreferredSize().width > this.panel
				.getPreferredSize().width * 0.6f) {
			// This check runs after the split pane is added, so the panel's preferred width
			// includes both sides. For example, a request width of 1000 against a panel width of
			// 1200 exceeds 720, so the request panel's preferred width becomes 600.
			Dimension d = new Dimension(this.requestPanel.getPanel()
					.getPreferredSize());
			d.width *= 0.6f;
			this.requestPanel.getPanel().setPreferredSize(d);
		}
	}
	
	/**
	 * Builds the tool's menu once; acquireFocus and releaseFocus add it to the shared menu bar and
	 * remove it.
	 */
	private void createMenu() { 
		this.httpClientMenu = new JMenu(Resources.getString(RESOURCE_CONTROLLER_MENU_TITLE));
		
		JMenu followRedirectsMenu = new JMenu(Resources.getString(RESOURCE_MENU_FOLLOW_REDIRECTS_TITLE));
		followRedirectsMenu.setIcon(Icons.getIcon("/org.eclipse.jdt.ui/icons/full/obj16/occ_read.gif"));
		httpClientMenu.add(followRedirectsMenu);
		// The group keeps the three redirect items mutually exclusive, so exactly one policy is
		// selected at a time.
		ButtonGroup followRedirectsButtonGroup = new ButtonGroup();
		
		
		final JRadioButtonMenuItem followRedirectsNeverMenuItem = new JRadioButtonMenuItem(
				Resources.getString(RESOURCE_MENU_FOLLOW_REDIRECTS_NEVER_TEXT));
		final JRadioButtonMenuItem followRedirectsGetAndHeadMenuItem = new JRadioButtonMenuItem(
				Resources.getString(RESOURCE_MENU_FOLLOW_REDIRECTS_GET_HEAD_TEXT));
		// Preselected to match the redirectPolicy field's initial value, GET_HEAD_METHODS.
		followRedirectsGetAndHeadMenuItem.setSelected(true);
		
		final JRadioButtonMenuItem followRedirectsForAllMethodsMenuItem = new JRadioButtonMenuItem(
				Resources.getString(RESOURCE_MENU_FOLLOW_REDIRECTS_ALL_METHODS_TEXT));
		
		followRedirectsButtonGroup.add(followRedirectsNeverMenuItem);
		followRedirectsButtonGroup.add(followRedirectsGetAndHeadMenuItem);
		followRedirectsButtonGroup.add(followRedirectsForAllMethodsMenuItem);
		
		followRedirectsMenu.add(followRedirectsNeverMenuItem);
		followRedirectsMenu.add(followRedirectsGetAndHeadMenuItem);
		followRedirectsMenu.add(followRedirectsForAllMethodsMenuItem);

		// Item listeners fire on both selection and deselection, so each one writes the policy
		// only when its own item became selected. The stored policy is applied only when
		// executeStartTransaction runs, not to a transaction already in progress.
		followRedirectsNeverMenuItem.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { 
				if (followRedirectsNeverMenuItem.isSelected()) { 
					redirectPolicy = HttpTxModel.RedirectPolicy.NO_REDIRECT;
				}
			}
		});
		
		followRedirectsGetAndHeadMenuItem.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { 
				if (followRedirectsGetAndHeadMenuItem.isSelected()) { 
					redirectPolicy = HttpTxModel.RedirectPolicy.GET_HEAD_METHODS;
				}
			}
		});

		followRedirectsForAllMethodsMenuItem.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) { 
					if (followRedirectsForAllMethodsMenuItem.isSelected()) { 
					redirectPolicy = HttpTxModel.RedirectPolicy.ALL_METHODS;
				}
			}
		});
		
		// menu options with respect to cookies
		JMenu cookiesMenu = new JMenu(Resources.getString(RESOURCE_MENU_COOKIES_TITLE));
		cookiesMenu
				.setIcon(Icons.getIcon("/org.eclipse.jdt.ui/icons/full/obj16/jar_obj.gif"));
		httpClientMenu.add(cookiesMenu);
		// Enabled and disabled are a mutually exclusive pair over the one cookie session shared by
		// the model.
		ButtonGroup cookiesEnabledButtonGroup = new ButtonGroup();

		final JRadioButtonMenuItem cookiesEnabledMenuItem = new JRadioButtonMenuItem(
				Resources.getString(RESOURCE_MENU_COOKIES_ENABLED_TEXT));
		final JRadioButtonMenuItem cookiesDisabledMenuItem = new JRadioButtonMenuItem(
				Resources.getString(RESOURCE_MENU_COOKIES_DISABLED_TEXT));
		cookiesEnabledMenuItem.setSelected(Globals.CONFIG.isCookiesEnabled());
		cookiesDisabledMenuItem.setSelected(!Globals.CONFIG.isCookiesEnabled());

		cookiesEnabledButtonGroup.add(cookiesEnabledMenuItem);
		cookiesEnabledButtonGroup.add(cookiesDisabledMenuItem);
		cookiesMenu.add(cookiesEnabledMenuItem);
		cookiesMenu.add(cookiesDisabledMenuItem);
 		JMenuItem cookiesClearCacheMenuItem = new JMenuItem(
				Resources.getString(RESOURCE_MENU_COOKIES_CLEARCACHE_TEXT));
		cookiesMenu.addSeparator();
		cookiesMenu.add(cookiesClearCacheMenuItem);
		
		httpClientMenu.addSeparator();
		// Both cookie listeners fire on each switch, one for the item selected and one for the
		// item deselected. Both derive the same boolean, so the session ends in the selected
		// state.
		cookiesEnabledMenuItem.addItemListener(new ItemListener() { 
			@Override
			public void itemStateChanged(ItemEvent e) {
				clientModel.getCookieSession().setEnabled(cookiesEnabledMenuItem.isSelected());	
			}
		});

		cookiesDisabledMenuItem.addItemListener(new ItemListener() { 
			@Override
			public void itemStateChanged(ItemEvent e) {
				clientModel.getCookieSession().setEnabled(!cookiesDisabledMenuItem.isSelected());	
			}
		});
		
		cookiesClearCacheMenuItem.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clears the shared session that executeNewHttpTransaction attaches to every new
				// transaction.
				clientModel.getCookieSession().clearCookies();
			}
		});	
		
		// switch orientation
		JMenuItem switchOrientationMenuItem = new JMenuItem(
				 Resources.getString(RESOURCE_MENU_SWITCH_VIEW_TEXT),
				 Icons.getIcon("/org.eclipse.ui/icons/full/eview16/default_persp.gif"));
		
		switchOrientationMenuItem.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				executeSwitchOrientation();
			}});
		this.httpClientMenu.add(switchOrientationMenuItem);

		// The item takes its text and behaviour from the action, but the tooltip is copied across
		// explicitly.
		JMenuItem exportTxMenuItem = new JMenuItem(this.exportTxAction);
		exportTxMenuItem.setToolTipText(this.exportTxAction.getToolTipText());
		
		JMenuItem importTxMenuItem = new JMenuItem(this.importTxAction);
		importTxMenuItem.setToolTipText(this.importTxAction.getToolTipText());
		
		this.httpClientMenu.addSeparator();
		this.httpClientMenu.add(importTxMenuItem);
		this.httpClientMenu.add(exportTxMenuItem);
	}

	/**
	 * Connects buttons on the request, response, address bar and table panels to the execute
	 * methods. It also creates the import and export actions, which createMenu needs.
	 */
	private void configureWidgetActions() {

		this.requestPanel.getClearButton().addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						executeClearSendPanelTextArea();
					}
				});

		this.requestPanel.getSwitchOrientationButton().addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						executeSwitchOrientation();
					}
				});

		this.urlWidgetController.getSendButton()
				.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// The send button acts in three ways by state: a not-yet-started
						// transaction is started, one in progress is cancelled, and any other
						// state clones the request into a new focused transaction, so a finished
						// transaction is never re-sent.
						HttpTxState txState = HttpClientController.this.clientModel
								.getFocusedTx().getTransactionState();
						switch (txState) {
						case NOT_YET_STARTED:
							executeStartTransaction();
							break;

						case IN_PROGRESS:
							executeCancelTransaction();
							break;

						default:
							executeCloneHttpRequest();
							break;
						}
					}
				});

		this.requestPanel.getLoadFileButton().addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						executeLoadRequestTextAreaFile();
					}
				});

		this.responsePanel.getSaveFileButton().addActionListener(
				new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						executeSaveFile();
					}
				});

		this.txTableController.getCreateTxButton().addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						executeNewHttpTransaction();
					}
				});

		this.txTableController.getCloneTxButton().addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						executeCloneHttpRequest();
					}
				});
		
		// Both actions get this controller and the model; they are built here so that createMenu
		// can wrap them in menu items.
		this.exportTxAction = new ExportTxAction(this, this.clientModel);
		this.importTxAction = new ImportTxAction(this, this.clientModel);
	}

	/**
	 * An exception has been thrown during a user interaction.
	 * 
	 * @param e the exception to report
	 */
	void handleUiException(Exception e) {
		// Only checked when assertions are enabled; otherwise a call from another thread goes on
		// to show the dialog.
		assert (SwingUtilities.isEventDispatchThread());
		e.printStackTrace();

		String message = e.toString();
		// Keeps the dialog short: a 250-character exception text is cut to its first 100
		// characters, while a 60-character text is shown whole.
		if (message.length() > 100) {
			message = message.substring(0, 100);
		}
		JOptionPane.showMessageDialog(getUIComponent(), message, "Error!",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Starts the focused transaction using the menu's redirect policy and the configured redirect
	 * limit.
	 */
	private void executeStartTransaction() {
		// Start a transaction - button or keyboard
		HttpTxModel tx = this.clientModel.getFocusedTx();

		// could decide policy based on options
		int maxRedirects = Globals.CONFIG.getMaxRedirectsToFollow();
		// Both values are read at start time, so a menu change made after this point affects only
		// later starts.
		tx.setFollowRedirects(this.redirectPolicy, maxRedirects);

		this.clientModel.refocusCurrentTransaction();
		// The mode is set before starting, so the UI shows progress at once; transactionStarted
		// later sets the same mode again.
		this.clientModel.setUiMode(HttpClientModel.UiMode.IN_PROGRESS);
		tx.startTransaction();
	}

	private void executeCancelTransaction() {
		// Cancellation is requested on the transaction; txListener turns the cancel-request event
		// into VIEW mode.
		this.clientModel.getFocusedTx().cancelTransaction();
	}

	/**
	 * Moves to the next orientation in the cycle. Each case sets both the inner split pane and the
	 * split panes inside the request and response panels.
	 */
	private void executeSwitchOrientation() {
		// Switch panel orientation
		switch (this.viewOrientation) {
		case HORIZONTAL_SIDE_BY_SIDE:
			this.viewOrientation = ViewOrientation.VERTICAL_TOP_BOTTOM;

			// switch the respective top level panels to be side by side
			this.requestResponseSplitPane
					.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			this.requestResponseSplitPane.setDividerLocation(0.5);

			this.requestPanel.getSplitPane().setOrientation(
					JSplitPane.VERTICAL_SPLIT);
			// Divider locations in these cases are pixel offsets, unlike the proportional 0.5 used
			// for the inner pane.
			this.requestPanel.getSplitPane().setDividerLocation(200);
			this.responsePanel.getSplitPane().setOrientation(
					JSplitPane.VERTICAL_SPLIT);
			this.responsePanel.getSplitPane().setDividerLocation(200);
			break;

		case HORIZONTAL_TOP_BOTTOM:
			this.viewOrientation = ViewOrientation.HORIZONTAL_SIDE_BY_SIDE;

			// switch the respective top level panels to be top-bottom
			this.requestResponseSplitPane
					.setOrientation(JSplitPane.VERTICAL_SPLIT);
			this.requestResponseSplitPane.setDividerLocation(0.5);

			this.requestPanel.getSplitPane().setOrientation(
					JSplitPane.HORIZONTAL_SPLIT);
			this.requestPanel.getSplitPane().setDividerLocation(400);
			this.responsePanel.getSplitPane().setOrientation(
					JSplitPane.VERTICAL_SPLIT);
			this.responsePanel.getSplitPane().setDividerLocation(100);
			break;

		case VERTICAL_TOP_BOTTOM:
			this.viewOrientation = ViewOrientation.HORIZONTAL_TOP_BOTTOM;
			// switch the respective top level panels to be top-bottom
			this.requestResponseSplitPane
					.setOrientation(JSplitPane.VERTICAL_SPLIT);
			this.requestResponseSplitPane.setDividerLocation(0.5);

			this.requestPanel.getSplitPane().setOrientation(
					JSplitPane.HORIZONTAL_SPLIT);
			this.requestPanel.getSplitPane().setDividerLocation(400);
			this.responsePanel.getSplitPane().setOrientation(
					JSplitPane.HORIZONTAL_SPLIT);
			this.responsePanel.getSplitPane().setDividerLocation(240);
			break;

		default:
			// Never reached with the three current constants; it guards against a constant added
			// without a case.
			throw new IllegalStateException();
		}
	}

	/**
	 * Creates a transaction from the address bar's selected URL and method, adds default headers,
	 * and makes it the focused transaction.
	 */
	private void executeNewHttpTransaction() {
		// create a new transaction model
		HttpTxModel tx = new HttpTxModel();
		// The socket configuration comes from global settings, and the cookie session is the one
		// shared by all transactions this method creates.
		tx.setConnectionSocketConfig(Globals.CONFIG.getHttpClientSocketConfig());
		tx.setCookieSession(this.clientModel.getCookieSession());

		// set the fields on the transaction
		try {
			// <protocol>://<hostname>:<port>/<path>?<querystring>
			String urlText = this.urlWidgetController.getSelectedUrl();
			// No selected URL falls back to the default URL text from the resources.
			if (urlText == null) {
				urlText = Resources.getString(RESOURCE_NEW_TX_DEFAULT_URL);
			}


			HttpMethod method = (HttpMethod) this.urlWidgetController
					.getMethodComboBox().getSelectedItem();
			// A null selection leaves the transaction's own default method in place.
			if (method != null) {
				tx.getRequest().setMethod(method);
			}
			// Parsing happens before any header is added. A malformed URL therefore jumps to the
			// catch, the transaction is never focused, and it is dropped.
			URL url = new URL(urlText);

			// Important default headers
			tx.getRequest().addRequestHeader(new HttpTxModelRequestHeader(
					"Host", Resources.getString(RESOURCE_NEW_TX_DEFAULT_HOSTNAME),
					HttpTxModelRequestHeader.AutoCalculate.AUTO));
			// Starts at "0" and, like Host, is marked AUTO.
			tx.getRequest().addRequestHeader(new HttpTxModelRequestHeader(
					"Content-Length", "0", HttpTxModelRequestHeader.AutoCalculate.AUTO));
			// The Cookie header is added only if cookies are enabled at creation time; turning
			// cookies on later does not add it to existing transactions.
			if (this.clientModel.getCookieSession().isEnabled()) { 
				tx.getRequest().addRequestHeader(new HttpTxModelRequestHeader(
						"Cookie", "", HttpTxModelRequestHeader.AutoCalculate.AUTO));
			}
			

			tx.getRequest().setUrl(url);
			
			// new transaction, set focus on it
			this.clientModel.focusHttpTransaction(tx);
		} catch (MalformedURLException e) {
			// Reported in an error dialog; the focused transaction stays the one that was focused
			// before.
			handleUiException(e);
		}
	}

	private void executeCloneHttpRequest() {
		// the transaction to clone
		HttpTxModel clonee = this.clientModel.getFocusedTx();

		// Cloning requires a focused transaction; the constructor focuses an initial one.
		if (clonee == null) {
			throw new IllegalStateException();
		}

		// The copy becomes the focused transaction, which puts the UI into a mode based on the
		// copy's own state.
		HttpTxModel tx = clonee.cloneHttpRequest();

		// new transaction from an existing transaction clone
		this.clientModel.focusHttpTransaction(tx);
	}

	/**
	 * @return this tool model
	 */
	public ToolModel getModel() {
		// The controller is itself the ToolModel.
		return this;
	}

	private void executeClearSendPanelTextArea() {
		// Clears only the text area of the request panel.
		this.requestPanel.getTextArea().setText("");
	}

	/**
	 * Writes the focused transaction's response entity bytes to a file the user picks, starting
	 * the chooser in the last directory used.
	 */
	private void executeSaveFile() {
		// handle saving the body of the response to a file

		// asks for the file to save to disk with current directory
		JFileChooser fc = new JFileChooser(Globals.CONFIG.getLastDirectoryLocation());
		int returnVal = fc.showSaveDialog(this.panel);
		FileOutputStream outputStream = null;
		// Cancelling the dialog leaves everything unchanged.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				// user accepted the save location
				File file = fc.getSelectedFile();
				outputStream = new FileOutputStream(file);
				outputStream.write(clientModel.getFocusedTx().getResponse().getResponseEntity().getBytes());
				outputStream.flush();
				// Stored only after a successful write, so the next chooser opens in that file's
				// directory.
				Globals.CONFIG.setLastDirectoryLocation(file.getParentFile());

			} catch (Exception ex) {
				// Any failure while opening or writing is shown in the error dialog.
				handleUiException(ex);
			} finally {
				try {
					outputStream.close();
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces the focused request's entity with the full contents of a file the user picks.
	 */
	private void executeLoadRequestTextAreaFile() {
		// load a file
		JFileChooser fc = new JFileChooser(Globals.CONFIG.getLastDirectoryLocation());
		int returnVal = fc.showOpenDialog(this.panel);
		if (returnVal == JFileChooser.APPROVE_OPTION) {

			try {

				File file = fc.getSelectedFile();
				FileInputStream input = new FileInputStream(file);
				// The whole file is read into memory at once.
				byte data[] = IOUtils.readFully(input);
				
				// The cast expects the request entity to be a SwingInputDataDocument; any other
				// type throws ClassCastException, which the catch below handles.
				SwingInputDataDocument doc = 
						(SwingInputDataDocument) this.clientModel.getFocusedTx().getRequest().getRequestEntity();
				
				// The document is cleared before the new data is set, so the old body is fully
				// replaced rather than appended to.
				doc.clearDocument();
				doc.setData(data);

				Globals.CONFIG.setLastDirectoryLocation(file.getParentFile());
			} catch (Exception ex) {
				// Failures are not shown in a dialog: the text area is cleared and the stack trace
				// printed.
				executeClearSendPanelTextArea();
				ex.printStackTrace();
			}
		}
	}

	@Override
	public String getName() {
		return Resources.getString(RESOURCE_TOOL_NAME);
	}

	@Override
	public String getDescription() {
		return Resources.getString(RESOURCE_TOOL_DESCRIPTION);
	}

	@Override
	public ImageIcon getIcon() {
		return Icons.getIcon("/org.eclipse.pde.ui/icons/obj16/discovery.gif");
	}

	/**
	 * Cleanup the tool.
	 */
	@Override
	public void shutdown() {
		// Releases the table controller, the model and both panels.
		this.txTableController.dispose();
		this.clientModel.dispose();
		this.requestPanel.dispose();
		this.responsePanel.dispose();
	}

	/**
	 * Focuses a transaction when the user selects a table row or when a row is added; clearing or
	 * removing rows leaves focus unchanged.
	 */
	private final class HttpTxTableModelListenerImpl implements
			HttpTxTableModelListener {

		@Override
		public void txSelected(HttpTxTableModel tableModel, HttpTxModel tx) {
			// a transaction has been selected on the UI
			HttpClientController.this.clientModel.focusHttpTransaction(tx);
		}

		@Override
		public void txAdded(HttpTxTableModel tableModel, HttpTxModel tx) {
			// a transaction has been added to the UI
			HttpClientController.this.clientModel.focusHttpTransaction(tx);
		}

		@Override
		public void txTableCleared(HttpTxTableModel tableModel) {
		}

		@Override
		public void txRemoved(HttpTxTableModel tableModel, HttpTxModel tx) {
		}
	}

	/**
	 * Runs on each focus change. It unbinds txListener from the old transaction, shows the new
	 * transaction's response documents, rebinds txListener to it, and sets the UI mode from its
	 * state.
	 */
	private final class HttpClientModelListenerImpl extends
			HttpClientModelListenerAdapter {

		@Override
		public void httpTxFocused(HttpTxModel previouslyFocusedTx,
				HttpTxModel newlyFocusedTx) {
			// Null on the first focus, when nothing was focused before.
			if (previouslyFocusedTx != null) {
				previouslyFocusedTx.removeListener(HttpClientController.this.txListener);
			}

			// The casts expect response documents made by the Swing document factory installed in
			// the static initializer.
			SwingOutputDataDocument responseEntityDocument = (SwingOutputDataDocument) newlyFocusedTx
					.getResponse().getResponseEntity();
			HttpClientController.this.responsePanel.getEntityTextPane().setDocument(responseEntityDocument.getDocument());
			SwingOutputDataDocument responseHeaderDocument = (SwingOutputDataDocument) newlyFocusedTx
					.getResponse().getResponseHeaderDoc();
			HttpClientController.this.responsePanel.getHeaderTextPane().setDocument(responseHeaderDocument.getDocument());

			// Only the focused transaction carries txListener, so events from unfocused
			// transactions do not change the UI mode.
			newlyFocusedTx
					.addListener(HttpClientController.this.txListener);

			// Not started puts the UI in EDIT mode, in progress puts it in IN_PROGRESS, and every
			// other state puts it in VIEW.
			switch (newlyFocusedTx.getTransactionState()) {
			case NOT_YET_STARTED:
				HttpClientController.this.clientModel
						.setUiMode(HttpClientModel.UiMode.EDIT);
				break;

			case IN_PROGRESS:
				HttpClientController.this.clientModel
						.setUiMode(HttpClientModel.UiMode.IN_PROGRESS);
				break;

			default:
				HttpClientController.this.clientModel
						.setUiMode(HttpClientModel.UiMode.VIEW);
				break;
			}

			
		}
	}

	/**
	 * Maps lifecycle events of the focused transaction to UI modes: a start gives IN_PROGRESS, and
	 * an error, completion, cancellation or cancel request gives VIEW.
	 */
	private class HttpTxModelListenerImpl extends
			HttpTxModelListenerAdapter {

		@Override
		public void transactionStarted(HttpTxModel tx, String transactionId) {
			HttpClientController.this.clientModel
					.setUiMode(HttpClientModel.UiMode.IN_PROGRESS);
		}

		@Override
		public void transactionException(HttpTxModel tx, Exception exception) {
			HttpClientController.this.clientModel
					.setUiMode(HttpClientModel.UiMode.VIEW);
		}

		@Override
		public void transactionCompleted(HttpTxModel tx) {
			HttpClientController.this.clientModel
					.setUiMode(HttpClientModel.UiMode.VIEW);
		}

		@Override
		public void transactionCancelled(HttpTxModel tx) {
			HttpClientController.this.clientModel
					.setUiMode(HttpClientModel.UiMode.VIEW);
		}

		@Override
		public void transactionCancelRequested(HttpTxModel tx) {
			// VIEW is set as soon as cancellation is requested, without waiting for
			// transactionCancelled.
			HttpClientController.this.clientModel
					.setUiMode(HttpClientModel.UiMode.VIEW);
		}

		@Override
		public void redirectedTransactionCreated(HttpTxModel sourceTx,
				HttpTxModel redirectTx) {
			// Focusing the redirect transaction goes through httpTxFocused, which moves txListener
			// and the response panes onto it.
			HttpClientController.this.clientModel
					.focusHttpTransaction(redirectTx);
		}
	}

	/**
	 * Listeners are accepted but not stored.
	 */
	@Override
	public void addToolModelListener(ToolModelListener listener) {
	}

	static {
		// Runs once, when the class is initialised, so the factory and provider are in place
		// before the constructor creates its first HttpTxModel.
		HttpTxModel.setDocumentFactory(new SwingTransactionModelDocumentFactory());
		
		// choose connection provider
		HttpTxModel.setConnectionProvider(new HttpTxConnectionProviderImpl());
	}

	@Override
	public void acquireFocus() {
		// updateUI makes the menu bar repaint with the added menu.
		MainController.getInstance().getMenuBar().add(this.httpClientMenu);
		MainController.getInstance().getMenuBar().updateUI();
	}

	@Override
	public void releaseFocus() {
		// Removes the same menu instance that acquireFocus added.
		MainController.getInstance().getMenuBar().remove(this.httpClientMenu);
		MainController.getInstance().getMenuBar().updateUI();
	}

	@Override
	public JPanel getUIComponent() {
		// The root panel that holds the whole tool, also used as the parent of dialogs.
		return this.panel;
	}
}
