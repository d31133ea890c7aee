package net.cyvedex.nettool.main.ui;

import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultEditorKit;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.main.model.ToolModel;
import net.cyvedex.nettool.main.model.ToolModelListener;
import net.cyvedex.nettool.net.tunnel.TunnelFactory;
import net.cyvedex.nettool.tools.httpclient.controller.HttpClientController;
import net.cyvedex.nettool.tools.tcptunnel.TcpTunnelController;
import net.cyvedex.nettool.util.StringUtils;
import net.cyvedex.swing.Icons;
import net.cyvedex.swing.MemoryHeapWidget;

/**
 * Controller for the main window
 * 
 */
public class MainController implements ToolModelListener {

	/**
	 * Single shared controller, set once by start() and returned by getInstance(). It is null
	 * until start() has run, so static callers such as saveFile depend on start() having completed
	 * first.
	 */
	private static MainController instance;

	/**
	 * Must run on the Swing event thread (main posts it with invokeLater). A second call throws
	 * IllegalStateException, leaving the first instance and its window untouched.
	 */
	public static void start() {
		if (instance != null)
			throw new IllegalStateException("#start already called!");

		instance = new MainController();
		// Each add selects its own new tab, so the last tool added ends up selected. Index 0 is
		// then reselected so the HTTP client, added first, is the tab shown at startup.
		instance.executeNewHttpClientAction();
		instance.executeNewTcpTunnelAction();
		instance.getView().getTabbedPane().setSelectedIndex(0);
	}

	public static MainController getInstance() {
		return instance;
	}

	private final List<ToolModel> tools = new ArrayList<ToolModel>();

	private final Map<JPanel, ToolModel> toolPanelMap = new HashMap<JPanel, ToolModel>();

	private final MainView view;

	private Map<String, Action> textActions;

	private ToolModel focusedTool;

	private MainController() {

		// Set the laf
		String lafClass = Globals.CONFIG.getLookAndFeelClassName();
		// The look and feel is set before any component exists. Components created earlier would
		// keep the previous look until the tree is updated.
		try {
			UIManager.setLookAndFeel(lafClass);
		} catch (Exception e) {
			String defaultLafClass = Globals.CONFIG
					.getDefaultLookAndFeelClassName();
			Globals.LOGGER.warning("Unable to set Look & Feel class: " + lafClass
					+ "\nReverting to default Look & Feel class: " + defaultLafClass);
			// If set laf fails, revert to the default
            try {
            	// If the default class also fails, only a warning is logged and Swing's current
            	// look and feel stays in place.
            	UIManager.setLookAndFeel(defaultLafClass);
            } catch (Exception e1) {
                Globals.LOGGER.warning("Unable to set default Look & Feel class: " + defaultLafClass);
            }
		}

		MemoryHeapWidget.setRefreshIntervalMs(Globals.CONFIG.getMemoryWidgetUpdateIntervalMs());

		// The text actions map must be filled before initMenus, which reads the copy action from
		// it.
		this.initTextActionsMap();

		// The view is built before menus and listeners are wired, because both reach into its
		// frame, menus and tabbed pane.
		this.view = new MainView();
		this.initMenus();
		this.initListeners();

		this.view.getFrame().pack();
		this.view.getFrame().setVisible(true);

	}

	/**
	 * Uses the state of a JTextArea to initialise the textActions map 
	 */
	private void initTextActionsMap() {

		// This text area is never shown. It only serves as a source of the standard editor
		// actions, keyed by their NAME value.
		JTextArea textArea = new JTextArea();

		this.textActions = new HashMap<String, Action>();
		Action[] actionsArray = textArea.getActions();
		for (Action a : actionsArray) {
			this.textActions.put((String) a.getValue(Action.NAME), a);
		}

	}

	/**
	 * Gets the JTextArea action for name
	 */
	private Action getTextActionByName(String name) {
		return this.textActions.get(name);
	}

	/**
	 * Returns the main window
	 */
	public MainView getView() {
		return this.view;
	}

	/**
	 * Returns the menu bar
	 */
	public JMenuBar getMenuBar() {
		return this.view.getMenus().getMenuBar();
	}

	/**
	 * isNewWindow is not read. The tool is registered, given a tab and focus in that order, and
	 * the previous focused tool is released first.
	 */
	private void addTool(ToolModel tool, boolean isNewWindow) {
		this.tools.add(tool);
		// The panel is the map key, so getUIComponent must return the same instance each time or
		// later lookups by panel will miss.
		this.toolPanelMap.put(tool.getUIComponent(), tool);

		tool.addToolModelListener(this);

		// Add the tab
		this.view.getTabbedPane().addTab(StringUtils.shortenString(tool.getName(),
				Globals.CONFIG.getTabTitleMaxStringDisplayLength()),
				tool.getIcon(), tool.getUIComponent(), null);
		// Selecting the tab fires the tabbed pane change listener, which may already hand focus to
		// this tool. The check below it skips a repeat because focusedTool is compared first.
		this.view.getTabbedPane().setSelectedComponent(tool.getUIComponent());

		if (focusedTool != null) {
			focusedTool.releaseFocus();
		}

		focusedTool = tool;
		tool.acquireFocus();

	}
	
	/**
	 * Returns -1 when the tool's panel is not in the tabbed pane.
	 */
	public int getTabIndex(ToolModel toolModel) {
		JPanel panel = toolModel.getUIComponent();
		return this.getView().getTabbedPane().indexOfComponent(panel);
	}

	private void initMenus() {

		// New tcp tunnel
		Action newTcpTunnelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				executeNewTcpTunnelAction();
			}
		};
		newTcpTunnelAction.putValue(Action.SMALL_ICON,
				Icons.getIcon("/org.eclipse.jdt.ui/icons/full/elcl16/synced.gif"));
		newTcpTunnelAction.putValue(Action.NAME, "New TCP Tunnel");
		newTcpTunnelAction
				.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, Event.CTRL_MASK));
		this.view.getMenus().getNewTcpTunnelMenuItem().setAction(newTcpTunnelAction);

		// New HTTP client
		Action newHttpClientAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				executeNewHttpClientAction();
			}
		};
		newHttpClientAction.putValue(Action.SMALL_ICON, Icons.getIcon("/org.eclipse.pde.ui/icons/obj16/discovery.gif"));
		newHttpClientAction.putValue(Action.NAME, "New HTTP Client");
		newHttpClientAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, Event.CTRL_MASK));
		this.view.getMenus().getNewHttpClientMenuItem().setAction(newHttpClientAction);

		// New HTTP proxy
		Action newHttpProxyAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				executeNewHttpProxyAction();
			}
		};
		newHttpProxyAction.putValue(Action.NAME, "New HTTP Proxy");
		newHttpProxyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, Event.CTRL_MASK));
		this.view.getMenus().getNewHttpProxyMenuItem().setAction(newHttpProxyAction);

		// Close tab
		Action closeCurrentTabAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				executeCloseTabAction();
			}
		};
		closeCurrentTabAction.putValue(Action.NAME, "Close Current Tab");
		closeCurrentTabAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Event.CTRL_MASK));
		this.view.getMenus().getCloseCurrentTabMenuItem().setAction(closeCurrentTabAction);

		// Quit
		Action exitAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				executeShutdownAction();
			}
		};
		exitAction.putValue(Action.NAME, "Exit");
		exitAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Event.CTRL_MASK));
		this.view.getMenus().getExitProgramMenuItem().setAction(exitAction);

		// Copy
		// TODO This will only work on a JTextComponent - should make it independent
		Action copyAction = this.getTextActionByName(DefaultEditorKit.copyAction);
		copyAction.putValue(Action.NAME, "Copy");
		copyAction.putValue(Action.SMALL_ICON, Icons.getIcon("/org.eclipse.ui/icons/full/etool16/copy_edit.gif"));
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
		this.view.getMenus().getCopyMenuItem().setAction(copyAction);

	}

	private void initListeners() {
		// Window closing
		this.view.getFrame().addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				executeShutdownAction();
			}
		});

		// Save window location/size state is updated on resize/move
		this.view.getFrame().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				Globals.CONFIG.setWindowBounds(view.getFrame().getBounds());
			}

			public void componentMoved(ComponentEvent e) {
				Globals.CONFIG.setWindowBounds(view.getFrame().getBounds());
			}
		});

		// Tab selected state change		
		this.view.getTabbedPane().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				
				// The selected tab
				JPanel frontPanel = (JPanel) view.getTabbedPane().getSelectedComponent();
				ToolModel tool = getToolFromPanel(frontPanel);

				if(tool!= null) {
					if (tool != focusedTool) {
						
						// Unfocus old one
						if (focusedTool != null)
							focusedTool.releaseFocus();
						
						// Focus new one
						focusedTool = tool;
						tool.acquireFocus();

					}
				}

				// Enable/disable the close tab menu item
				view.getMenus().getCloseCurrentTabMenuItem().setEnabled(
						view.getTabbedPane().getSelectedIndex() != -1);
			}

		});

	}

	/**
	 * The order is: stop tools, close the frame, then save config. The config is saved last so
	 * window bounds recorded up to disposal are kept.
	 */
	private void executeShutdownAction() {
		// Close the tools
		for (ToolModel tool : tools) {
			tool.shutdown();
		}

		// Close the GUI
		this.view.getFrame().dispose();

		// Save state
		Globals.CONFIG.dispose();

		Runtime.getRuntime().gc();

	}

	private void executeNewTcpTunnelAction() {
		TcpTunnelController tunnelController = new TcpTunnelController(this);
		this.addTool(tunnelController, false);
	}

	/**
	 * A tunnel tab whose server takes each connection's endpoint from its HTTP request.
	 */
	private void executeNewHttpProxyAction() {
		TcpTunnelController proxyController = new TcpTunnelController(this) {
			protected TunnelFactory getTunnelFactory() {
				return getHttpProxyTunnelFactory();
			}

			public String getName() {
				return "HTTP Proxy";
			}
		};
		this.addTool(proxyController, false);
	}

	private void executeNewHttpClientAction() {
		HttpClientController tool = new HttpClientController();

		this.addTool(tool.getModel(), false);
	}
	
	ToolModel getToolFromPanel(JPanel panel) {
		return this.toolPanelMap.get(panel);
	}

	private void executeCloseTabAction() {
		// The selection is null when no tabs remain, and then nothing happens.
		JPanel panel = (JPanel) this.view.getTabbedPane().getSelectedComponent();

		if (panel != null) {
			ToolModel tool = this.getToolFromPanel(panel);

			// The tool is shut down and released before its tab is removed, and is no longer the
			// focused one. Removing the tab changes the selection and focuses the next tool via
			// the change listener.
			tool.shutdown();
			tool.releaseFocus();
			focusedTool = null;
			
			this.view.getTabbedPane().remove(panel);
			this.tools.remove(tool);
			this.toolPanelMap.remove(panel);  
		}
		
	}

	/**
	 * Shows a save file dialog starting in the last used directory, asking the user to choose
	 * save location and name.
	 * 
	 * If the file exists optionally overwrites it.
	 * 
	 * Does the write on a separate thread.
	 * 
	 * Initiates from the GUI thread.
	 * 
	 * @param suggestedFileName
	 * @param data
	 */
	public static void saveFile(String suggestedFileName, byte[] data) {

		// Must be called on the event thread, since dialogs are shown directly. Only the file
		// write itself moves to a background thread.
		assert SwingUtilities.isEventDispatchThread();
		
		// Ask for filename
		final JFileChooser fc = new JFileChooser(Globals.CONFIG.getLastDirectoryLocation());
		File targetFile = new File(Globals.CONFIG.getLastDirectoryLocation(), suggestedFileName);
		fc.setSelectedFile(targetFile);
		int returnVal = fc.showSaveDialog(MainController.getInstance().getView().getFrame());

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			final File file = fc.getSelectedFile();

			if (file.exists()) {
				int overwriteResult = JOptionPane.showConfirmDialog(MainController.getInstance()
						.getView().getFrame(), "File already exists.", "Overwrite File?",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

				// A closed dialog (CLOSED_OPTION) cancels, like CANCEL; only YES overwrites.
				if (overwriteResult == JOptionPane.CANCEL_OPTION || overwriteResult == JOptionPane.CLOSED_OPTION) {
					return;
				} else if (overwriteResult == JOptionPane.NO_OPTION) {
					// Call this method again - which will display the Save As dialog
					// Launch later to allow last dialog to be torn down
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							MainController.saveFile(suggestedFileName, data);
						}
					});
					return;
				}
			}
			
			// Write from new thread
			new Thread(new Runnable() {
				public void run() {
					// Write the file
					FileOutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(file);
						outputStream.write(data);
						outputStream.flush();

						// Remember where we saved it
						Globals.CONFIG.setLastDirectoryLocation(file.getParentFile());

					} catch (final Exception ex) {
						ex.printStackTrace();
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(MainController.getInstance().getView().getFrame(), ex.toString(),
										"Error!", JOptionPane.ERROR_MESSAGE);
							}
						});
					} finally {
						try {
							// If the FileOutputStream constructor throws, outputStream is still
							// null here. The resulting exception is caught and printed.
							outputStream.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}).start();
			
		}
	}
	
	public void toolUpdated(ToolModel tool) {
	}


	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainController.start();
			}
		});
	}


}
