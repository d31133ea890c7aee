/*
 * Runs a TCP tunnel tool tab: it starts and stops a TunnelServer from the settings in the view,
 * and turns each tunnel the server creates into a TcpTunnelSession row in a transaction table.
 * Tunnel events arrive on server threads and are moved onto the Swing event thread before the
 * table is touched. The table model's events then drive the two relay views, one per direction,
 * and enable or disable the buttons that act on rows. The tunnelServer field is the only running
 * flag: it is non-null while a server is listening, and the listen button, restart, the tab title
 * and the event filters all read it.
 */
package net.cyvedex.nettool.tools.tcptunnel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.main.model.ToolModel;
import net.cyvedex.nettool.main.model.ToolModelListener;
import net.cyvedex.nettool.main.ui.MainController;
import net.cyvedex.nettool.net.ServerSocketConfig;
import net.cyvedex.nettool.net.ServerSocketConfigSocketFactory;
import net.cyvedex.nettool.net.SocketConfig;
import net.cyvedex.nettool.net.SocketConfigSocketFactory;
import net.cyvedex.nettool.net.tunnel.Tunnel;
import net.cyvedex.nettool.net.tunnel.TunnelFactory;
import net.cyvedex.nettool.net.tunnel.TunnelListenerAdapter;
import net.cyvedex.nettool.net.tunnel.TunnelServer;
import net.cyvedex.nettool.net.tunnel.TunnelServerListener;
import net.cyvedex.nettool.net.tunnel.httpproxy.HttpProxyTunnelFactory;
import net.cyvedex.nettool.net.tunnel.tcptunnel.TcpTunnelConfig;
import net.cyvedex.nettool.net.tunnel.tcptunnel.TcpTunnelFactory;
import net.cyvedex.nettool.tools.tcptunnel.txtable.TunnelTxTableController;
import net.cyvedex.nettool.tools.tcptunnel.txtable.TxTableDataModel;
import net.cyvedex.nettool.tools.tcptunnel.txtable.TxTableListener;
import net.cyvedex.nettool.tools.tcptunnel.txtable.TxTableRow;
import net.cyvedex.nettool.util.DateTimeUtils;
import net.cyvedex.swing.Icons;

/**
 * Controller for the TCP Tunnel tool.
 */
public class TcpTunnelController implements ToolModel {
    
    private final TcpTunnelView view;
    private final MainController mainController;
    /**
     * Owns the transaction table and its model; its listener, added in initTxTableListener, keeps
     * the relay views and row buttons in step with the table's contents.
     */
    private final TunnelTxTableController txTableController;
    private final Action clearTxTableAction;
    /**
     * Non-null exactly while a server is listening; it is cleared before shutdown in
     * executeStopTunnelServer so that every reader sees the stopped state at once.
     */
    private TunnelServer tunnelServer;
    /**
     * One listener instance, built in the constructor and attached to every server that
     * executeStartTcpTunnelServer creates.
     */
    private TunnelServerListenerImpl tunnelServerListener;
    /**
     * Shows the bytes sent from origin to endpoint for the focused session;
     * endpointRelayViewController shows the reverse direction.
     */
    private final RelayViewController originRelayViewController;
    private final RelayViewController endpointRelayViewController;
    
    /**
     * Builds the sub-controllers and the view, then wires every button to one of the execute
     * methods, so all user actions run on the Swing event thread.
     */
    public TcpTunnelController(MainController mainController) {
        this.mainController = mainController;
        this.txTableController = new TunnelTxTableController(TcpTunnelSession.getAllFieldClasses(), TcpTunnelSession.getAllFields());
        this.originRelayViewController = new RelayViewController(Tunnel.RelayDirection.originToEndpoint);
        this.endpointRelayViewController = new RelayViewController(Tunnel.RelayDirection.endpointToOrigin);
        this.view = new TcpTunnelView(this);
        initTxTableListener();
        tunnelServerListener = new TunnelServerListenerImpl();
        view.getActionPanel().getListenButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The listen button toggles on whether a server exists: a null field means start a
                // new server, anything else means stop the current one.
                if (tunnelServer == null)
                    executeStartTcpTunnelServer();
                else
                    executeStopTunnelServer();
            }
        });
        clearTxTableAction = new AbstractAction("Clear All Txs", Icons.getIcon("/org.eclipse.ant.ui/icons/full/elcl16/removeall_co.gif")) {
            public void actionPerformed(ActionEvent e) {
                executeClearTxTable();
            }
        };
        txTableController.getClearTxTableButton().setAction(clearTxTableAction);
        txTableController.getClearTxButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                executeClearTx();
            }
        });
        view.getRestartTunnelButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                executeRestartTunnel();
            }
        });
        originRelayViewController.getRelayView().getSaveDataButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                executeSaveOriginData();
            }
        });
        endpointRelayViewController.getRelayView().getSaveDataButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                executeSaveEndpointData();
            }
        });
        view.getActionPanel().getSwitchOrientationButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                executeSwitchOrientation();
            }
        });
        // The table starts empty, so row actions and save buttons stay disabled until txAdded
        // enables them.
        setTxTableElementsEnabled(false);
    }
    
    /**
     * Moves the chosen hostname to the top of the combo's history, trims the history to the
     * configured maximum, and saves it together with the current port and SSL settings into the
     * global config; it is called only when a server starts.
     */
    private void handleHostnameComboHistoryUpdate() {
        JComboBox hostnameComboBox = view.getActionPanel().getHostnameCombo();
        String hostname = (String)hostnameComboBox.getSelectedItem();
        ComboBoxModel cbm = hostnameComboBox.getModel();
        // add the current hostname to the top of the list
        for (int x = 0; x < cbm.getSize(); x++) {
            String listItem = (String)cbm.getElementAt(x);
            // A hostname already in the list is removed first, so inserting it at the top moves it
            // rather than duplicating it.
            if (listItem.equals(hostname)) {
                hostnameComboBox.removeItem(listItem);
                break;
            }
        }
        hostnameComboBox.insertItemAt(hostname, 0);
        // Reselects the hostname, since removing and inserting items can change the combo's
        // selection.
        hostnameComboBox.setSelectedItem(hostname);
        // Only one item is trimmed, which is enough because at most one item was added: with a
        // maximum of 10 and 10 distinct entries, a new hostname makes 11 and the last one is
        // dropped, back to 10.
        if (cbm.getSize() > Globals.CONFIG.getAddressHistoryWidgetMaxSize())
            hostnameComboBox.removeItemAt(cbm.getSize() - 1);
        // store the updated list in our config
        List<String> historyItems = new ArrayList<String>();
        for (int x = 0; x < cbm.getSize(); x++) {
            historyItems.add((String)cbm.getElementAt(x));
        }
        // The saved list is read from the model after trimming, so it keeps the same order and
        // size as the combo.
        Globals.CONFIG.setTcpTunnelHostnameHistory(historyItems);
        Globals.CONFIG.setTcpTunnelListenPort(view.getListenPortValue());
        Globals.CONFIG.setTcpTunnelListenPortSslEnabled(view.getActionPanel().isListenSslEnabled());
        Globals.CONFIG.setTcpTunnelEndpointPort(view.getTunnelConfig().getTunnelPort());
        Globals.CONFIG.setTcpTunnelEndpointPortSslEnabled(view.getActionPanel().isTunnelSslEnabled());
    }
    
    /**
     * Ties the table model's events to the relay views: adding or selecting a row focuses that
     * session's two documents, and emptying the table resets both views and disables the row
     * buttons.
     */
    private void initTxTableListener() {
        txTableController.getTableModel().addListener(new TxTableListener() {
            public void txTableCleared(TxTableDataModel table) {
                setTxTableElementsEnabled(false);
                getOriginRelayViewController().resetRelayViewController();
                getEndpointRelayViewController().resetRelayViewController();
            }
            public void txSelected(TxTableDataModel table, TxTableRow item) {
                focusTunnelSession((TunnelSession)item);
            }
            public void txRemoved(TxTableDataModel table, TxTableRow item) {
                // When the last row goes, the views are reset and the buttons disabled; otherwise
                // only the focus is dropped, and the views show nothing until another row is
                // selected.
                if (table.getRowCount() == 0) {
                    setTxTableElementsEnabled(false);
                    getOriginRelayViewController().resetRelayViewController();
                    getEndpointRelayViewController().resetRelayViewController();
                }
                else
                    unfocusCurrentTunnelSession();
            }
            public void txAdded(TxTableDataModel table, TxTableRow item) {
                // A new row takes the focus at once, so the views follow the newest tunnel as it
                // is created.
                focusTunnelSession((TunnelSession)item);
                setTxTableElementsEnabled(true);
            }
        });
    }
    
    /**
     * Switches the two save buttons and both clear buttons together, since each of them needs at
     * least one row to act on.
     */
    private void setTxTableElementsEnabled(boolean enabled) {
        originRelayViewController.getRelayView().getSaveDataButton().setEnabled(enabled);
        endpointRelayViewController.getRelayView().getSaveDataButton().setEnabled(enabled);
        txTableController.getClearTxTableButton().setEnabled(enabled);
        txTableController.getClearTxButton().setEnabled(enabled);
    }
    
    /** Clear all transactions in the table */
    private void executeClearTxTable() {
        txTableController.getTableModel().clear();
    }
    
    /** Clear one transaction from the table */
    private void executeClearTx() {
        int selection = txTableController.getTableModel().getSelectedIndex();
        txTableController.getTableModel().remove(selection);
    }
    
    /** Switches the orientation of the split pane */
    private void executeSwitchOrientation() {
        int currentOrientation = view.getTextAreaSplitPane().getOrientation();

        // Flips between vertical and horizontal splits; any value other than VERTICAL_SPLIT
        // becomes vertical.
        int newOrientation = currentOrientation == JSplitPane.VERTICAL_SPLIT ? 
                JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
        view.getTextAreaSplitPane().setOrientation(newOrientation);
        // The proportional divider location puts the split at half of the pane after each flip.
        view.getTextAreaSplitPane().setDividerLocation(0.5);
    }
    
    private void unfocusCurrentTunnelSession() {
        originRelayViewController.unfocusTunnelSession();
        endpointRelayViewController.unfocusTunnelSession();
    }
    
    /**
     * Precondition: a server is running, since the copied reference is dereferenced without a
     * check. The field is nulled before shutdown, so updateToolName shows "[stopped]" and any
     * later event from this server fails the current-server checks in the listener.
     */
    private void executeStopTunnelServer() {
        TunnelServer tunnelServer = this.tunnelServer;
        this.tunnelServer = null;
        tunnelServer.shutdown();
        updateToolName();
        setUiModeEdit();
    }
    
    private void executeStartTcpTunnelServer() {
        // The settings fields are locked first, so the values read below match what the running
        // server uses.
        setUiModeView();
        // get the port to listen on
        int listenPort = view.getListenPortValue();
        InetAddress listenAddress = view.getActionPanel().getSelectedLocalInetAddress();
        // a multitude of config things...
        ServerSocketFactory listenServerSocketFactory = getListenServerSocketFactory();
        SocketFactory tunnelSocketFactory = getTunnelSocketFactory();
        TunnelFactory tunnelFactory = getTunnelFactory();
        // instantiate the tunnel server
        tunnelServer = new TunnelServer(listenAddress, listenPort, tunnelFactory, listenServerSocketFactory, tunnelSocketFactory);
        updateToolName();
        // The history and settings are saved only once a server has been built from them.
        handleHostnameComboHistoryUpdate();
        // add ourself as a listener so we'll hear callbacks and start the server
        tunnelServer.addListener(tunnelServerListener);
        // The listener is added before start, so events raised while the server is starting are
        // still heard.
        tunnelServer.start();
    }
    
    /**
     * Chooses the outgoing socket factory from the endpoint SSL checkbox; both branches wrap it
     * with the tunnel's configured socket options.
     */
    private SocketFactory getTunnelSocketFactory() {
        SocketConfig sc = Globals.CONFIG.getTcpTunnelSocketConfig();
        if (view.getActionPanel().isTunnelSslEnabled()) {
            return new SocketConfigSocketFactory(Globals.CONFIG.getSslManager().getSSLSocketFactory(), sc);
        }
        else
            return new SocketConfigSocketFactory(SocketFactory.getDefault(), sc);
    }
    
    /**
     * Chooses the listening socket factory from the listen SSL checkbox; in the SSL case, any
     * exception is printed and null is returned instead of a factory.
     */
    private ServerSocketFactory getListenServerSocketFactory() {
        ServerSocketConfig ssc = Globals.CONFIG.getTcpTunnelServerSocketConfig();
        if (!view.getActionPanel().isListenSslEnabled())
            return new ServerSocketConfigSocketFactory(ServerSocketFactory.getDefault(), ssc);
        else  
        try {
            return new ServerSocketConfigSocketFactory(Globals.CONFIG.getSslManager().getSSLServerSocketFactory(), ssc);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private boolean isTunnelServerRunning() {
        return tunnelServer != null;
    }
    
    /**
     * The restart button is disabled for the whole sequence; all steps run in order on the event
     * thread.
     */
    private void executeRestartTunnel() {
        view.getRestartTunnelButton().setEnabled(false);
        // Stops only when running, because executeStopTunnelServer needs a non-null server.
        if (isTunnelServerRunning())
            executeStopTunnelServer();
        // The table is cleared both before and after the new server starts, so it begins empty for
        // that server.
        executeClearTxTable();
        executeStartTcpTunnelServer();
        executeClearTxTable();
        view.getRestartTunnelButton().setEnabled(true);
    }
    
    /**
     * Builds the tunnel factory from the view's current tunnel config, read when the server
     * starts.
     */
    protected TunnelFactory getTunnelFactory() {
        TcpTunnelConfig config = view.getTunnelConfig();
        return new TcpTunnelFactory(config);
    }
    
    protected TunnelFactory getHttpProxyTunnelFactory() {
        int listenPort = view.getListenPortValue();
        return new HttpProxyTunnelFactory(listenPort);
    }
    
    /**
     * Locks every setting that feeds the server and turns the listen button into a stop button;
     * setUiModeEdit reverses each change.
     */
    private void setUiModeView() {
        view.getActionPanel().getTunnelToPortField().setEnabled(false);
        view.getActionPanel().getListenOnPortField().setEnabled(false);
        view.getActionPanel().getSecureEndpointSocketCheckBox().setEnabled(false);
        view.getActionPanel().getSecureListenSocketCheckBox().setEnabled(false);
        view.getActionPanel().getLocalInetAddressCombo().setEnabled(false);
        view.getActionPanel().getHostnameCombo().setEnabled(false);
        view.getActionPanel().getListenButton().setIcon(Icons.getIcon("/org.eclipse.debug.ui/icons/full/elcl16/terminate_co.gif"));
        view.getActionPanel().getListenButton().setText(TcpTunnelView.STOP_LISTENING);
        view.getActionPanel().getListenOnLocalIpLabel().setEnabled(false);
        view.getActionPanel().getListenOnPortLabel().setEnabled(false);
        view.getActionPanel().getTunnelToHostLabel().setEnabled(false);
        view.getActionPanel().getTunnelToPortLabel().setEnabled(false);
    }
    
    private void setUiModeEdit() {
        view.getActionPanel().getTunnelToPortField().setEnabled(true);
        view.getActionPanel().getListenOnPortField().setEnabled(true);
        view.getActionPanel().getHostnameCombo().setEnabled(true);
        view.getActionPanel().getSecureEndpointSocketCheckBox().setEnabled(true);
        view.getActionPanel().getSecureListenSocketCheckBox().setEnabled(true);
        view.getActionPanel().getLocalInetAddressCombo().setEnabled(true);
        view.getActionPanel().getListenOnLocalIpLabel().setEnabled(true);
        view.getActionPanel().getListenOnPortLabel().setEnabled(true);
        view.getActionPanel().getTunnelToHostLabel().setEnabled(true);
        view.getActionPanel().getTunnelToPortLabel().setEnabled(true);
        view.getActionPanel().getListenButton().setIcon(Icons.getIcon("/org.eclipse.ant.ui/icons/full/elcl16/run_tool.gif"));
        view.getActionPanel().getListenButton().setText(TcpTunnelView.START_LISTENING);
    }
    
    class TunnelServerListenerImpl implements TunnelServerListener {
        
        /**
         * This is called off the event dispatch thread, so the dialog and the stop are queued with
         * invokeLater. The stop runs only if the failed server is still the current one when the
         * task runs, not after the user stopped it or started another.
         */
        public void tunnelServerException(final TunnelServer server, final Exception ex) {
            Runnable r = new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(view.getPanel(), ex.getMessage(), "An Exception Occurred!", JOptionPane.ERROR_MESSAGE);
                    if (server == tunnelServer)
                        executeStopTunnelServer();
                }
            };
            SwingUtilities.invokeLater(r);
        }

        /**
         * Runs on the server's thread once per new tunnel. Every lifecycle event of that tunnel
         * goes to the same session and the same updateTxTable.
         */
        public void tunnelCreated(final TunnelServer server, Tunnel tunnel) {
            // One session per tunnel; it is not added to the table until the tunnel's first event
            // arrives.
            final TcpTunnelSession session = new TcpTunnelSession(tunnel);
            tunnel.addListener(new TunnelListenerAdapter() {
                public void tunnelStarted(Tunnel tunnel) {
                    updateTxTable();
                }
                public void tunnelOriginDataReceived(Tunnel tunnel, byte[] data) {
                    updateTxTable();
                }
                public void tunnelEnded(Tunnel tunnel) {
                    updateTxTable();
                }
                public void tunnelEndpointDataReceived(Tunnel tunnel, byte[] data) {
                    updateTxTable();
                }
                public void tunnelException(Tunnel tunnel, Exception exception) {
                    updateTxTable();
                }
                // Events from a replaced server are dropped, but while no server is running (the
                // field is null) events from the last server still update the table.
                private synchronized void updateTxTable() {
                    // ignore sessions of a server that has since been replaced
                    if (tunnelServer != null && server != TcpTunnelController.this.tunnelServer)
                        return;
                    Runnable updater = new Runnable() {
                        public void run() {
                            // Updaters run one at a time in order on the event thread, so the
                            // first event adds the row and each later event refreshes it.
                            if (!txTableController.getTableModel().contains(session))
                                txTableController.getTableModel().addItem(session);
                            else
                                txTableController.getTableModel().updateTxTableRow(session);
                        }
                    };
                    SwingUtilities.invokeLater(updater);
                }
            });
        }
    }
    
    /**
     * Hands each direction's document to its own relay view: origin data to the origin view and
     * endpoint data to the endpoint view.
     */
    private synchronized void focusTunnelSession(TunnelSession session) {
        originRelayViewController.focusTunnelSession(session.getOriginDocument());
        endpointRelayViewController.focusTunnelSession(session.getEndpointDocument());
    }

	public String getName() {
		return "TCP Tunnel";
	}

	public String getDescription() {
		return "Monitor tunneled TCP traffic";
	}

	/**
	 * Stops any running server and disposes the table and both relay controllers; the server field
	 * itself is left as it is.
	 */
	public void shutdown() {
		if (tunnelServer != null)
			tunnelServer.shutdown();
        txTableController.dispose();
        originRelayViewController.dispose();
        endpointRelayViewController.dispose();
	}

	public void addToolModelListener(ToolModelListener listener) {
	}

    TunnelTxTableController getTxTableController() {
        return txTableController;
    }
    
    /**
     * Build the name of this tab from the tunnel config and running status and set it.
     */
    private void updateToolName() {
        // The title has the form "Tunnel from: " plus the config text, ending in " ..." while the
        // server runs and " [stopped]" otherwise.
        String name = "Tunnel from: " + view.getTunnelConfig().toString();
        if (tunnelServer != null)
            name += " ...";
        else
            name += " [stopped]";
        // update the text of the tab summary
        int index = mainController.getTabIndex(this);
        // The tab is looked up by this tool model, and the panel's name is given the same text as
        // the tab title.
        mainController.getView().getTabbedPane().setTitleAt(index, name);
        // update the panel's name too
        view.getPanel().setName(name);
    }

	public void acquireFocus() {
        // nothing yet
	}

    /** Saves the current transaction's origin data to disk */
    private void executeSaveOriginData() {
        // Throws when no row is selected; the save buttons are disabled whenever the table is
        // empty.
        TcpTunnelSession session = (TcpTunnelSession)txTableController.getTableModel().getSelectedTxTableRow();
        if (session == null)
            throw new IllegalStateException();
        Tunnel tunnel = session.getTunnel();
        long timestamp = tunnel.getStartTimestamp();
        // The file name is the tunnel's start time plus listen port, endpoint host and endpoint
        // port; for example, listen port 8080 to host example.com port 80 gives
        // "<time>_tunnel-8080-example.com-80_request.txt".
        StringBuilder fileName = new StringBuilder(DateTimeUtils.fileFormatWithMs.format(new Date(timestamp)));
        fileName.append("_tunnel-");
        fileName.append(tunnel.getListenPort()).append('-').append(tunnel.getEndpointHostname());
        fileName.append('-').append(tunnel.getEndpointPort()).append("_request.txt");
        MainController.saveFile(fileName.toString(), session.getOriginBytes());
    }
    
    /** Saves the current transaction's response data to disk */
    private void executeSaveEndpointData() {
        // Same as executeSaveOriginData, but it writes the endpoint's bytes and the name ends in
        // "_response.txt".
        TcpTunnelSession session = (TcpTunnelSession)txTableController.getTableModel().getSelectedTxTableRow();
        if (session == null)
            throw new IllegalStateException();
        Tunnel tunnel = session.getTunnel();
        long timestamp = tunnel.getStartTimestamp();
        StringBuilder fileName = new StringBuilder(DateTimeUtils.fileFormatWithMs.format(new Date(timestamp)));
        fileName.append("_tunnel-");
        fileName.append(tunnel.getListenPort()).append('-').append(tunnel.getEndpointHostname());
        fileName.append('-').append(tunnel.getEndpointPort()).append("_response.txt");
        // Writes the session's endpoint bytes, the same data the session counts in its endpoint
        // bytes column.
        MainController.saveFile(fileName.toString(), session.getEndpointBytes());
    }

    RelayViewController getEndpointRelayViewController() {
        return endpointRelayViewController;
    }

    RelayViewController getOriginRelayViewController() {
        return originRelayViewController;
    }

	public ImageIcon getIcon() {
		// The tab icon is loaded from a resource path through Icons.
		return Icons.getIcon("/org.eclipse.jdt.ui/icons/full/elcl16/synced.gif");
	}

	public JPanel getUIComponent() {
		// Hands the main window the view's panel, which updateToolName also names.
		return view.getPanel();
	}

	public void releaseFocus() {
        // nothing yet
	}
    
}
