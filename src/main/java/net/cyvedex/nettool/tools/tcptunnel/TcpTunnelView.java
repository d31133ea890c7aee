/*
 * Builds the tunnel tool's Swing panel: the action bar sits above a horizontal split of the origin
 * and endpoint relay panels, and that block sits above the transaction table in a vertical split.
 * The relay panels and the table come from the controller passed to the constructor. The class
 * also turns the action bar's port and host fields into a TcpTunnelConfig.
 */
package net.cyvedex.nettool.tools.tcptunnel;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.cyvedex.nettool.net.tunnel.tcptunnel.TcpTunnelConfig;
import net.cyvedex.nettool.tools.tcptunnel.txtable.TunnelTxTableController;

public class TcpTunnelView {

	/**
	 * Button label texts; START_LISTENING is the listen button's initial text in the action panel.
	 */
	static final String START_LISTENING = "Listen";
	
	static final String STOP_LISTENING = "Stop";

	private TcpTunnelViewActionPanel actionPanel;

	private final TunnelTxTableController txTable;
	
	private final JSplitPane textAreaSplitPane;

	private JPanel panel = new JPanel();

	TcpTunnelView(TcpTunnelController controller) {
 		
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BorderLayout());
		
		textAreaSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, 
				controller.getOriginRelayViewController().getRelayView().getContentPanel(), 
				controller.getEndpointRelayViewController().getRelayView().getContentPanel());
		// A weight of 0.5 gives each relay panel half of any extra width when the split is
		// resized.
		textAreaSplitPane.setResizeWeight(0.5d);
		
		actionPanel = new TcpTunnelViewActionPanel();
				
		innerPanel.add(actionPanel.getPanel(), BorderLayout.NORTH);
		innerPanel.add(textAreaSplitPane, BorderLayout.CENTER);

		panel.setName("Tunnel");
		txTable = controller.getTxTableController();
		
		JSplitPane topBottomSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, innerPanel, txTable.getPanel());
		// A weight of 0.9 gives 90 percent of any extra height to the relay area, so the table
		// grows only slightly.
		topBottomSplitPane.setResizeWeight(0.9f);
		
		panel.setLayout(new BorderLayout());
		panel.add(topBottomSplitPane, BorderLayout.CENTER);
		
	}

	public JPanel getPanel() {
		return panel;
	}

	TcpTunnelConfig getTunnelConfig() {
		
		// Integer.parseInt throws NumberFormatException for empty or non-numeric text, and this
		// method does not catch it, unlike getListenPortValue.
		final int listenPort = Integer.parseInt(actionPanel.getListenOnPortField().getText());
		final int tunnelPort = Integer.parseInt(actionPanel.getTunnelToPortField().getText());
		final String host = actionPanel.getHostnameCombo()
			.getSelectedItem().toString();
		
		return new TcpTunnelConfig(listenPort, host, tunnelPort);
	}
	
	int getListenPortValue() {
		try {
			// Unparsable text, such as an empty field, yields -1 instead of an exception.
			return Integer.parseInt(getActionPanel().getListenOnPortField().getText());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * @return the actionPanel
	 */
	TcpTunnelViewActionPanel getActionPanel() {
		return actionPanel;
	}
	
	TunnelTxTableController getTxTable() {
		return txTable;
	}

	/**
	 * @return the textAreaSplitPane
	 */
	JSplitPane getTextAreaSplitPane() {
		return textAreaSplitPane;
	}

	JButton getRestartTunnelButton() {
		return actionPanel.getRestartTunnelButton();
	}
}
