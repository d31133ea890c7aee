/*
 * Builds the tunnel tool's top control bar: a local address chooser, the listen port and its SSL
 * toggle, an editable target host combo, the target port and its SSL toggle, and the listen,
 * restart and orientation buttons. The constructor creates every widget first and only then lays
 * them out, because layoutUi adds the fields that createWidgets fills. Initial ports, SSL states
 * and host history are read from Globals.CONFIG. The class adds no action listeners to the
 * buttons; it exposes the widgets through getters and offers read helpers for the SSL toggles and
 * the chosen local address.
 */
package net.cyvedex.nettool.tools.tcptunnel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import net.cyvedex.nettool.Globals;
import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.Icons;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.WholeNumberField;

public class TcpTunnelViewActionPanel {

	private JComboBox localInetAddressCombo;
	private JTextField listenOnPortField;
	private JComboBox hostnameCombo;
	private JTextField tunnelToPortField;
	private JButton listenButton;
	private JPanel controlPanel;
	private JLabel listenOnPortLabel;
	private JLabel tunnelToHostLabel;
	private JLabel tunnelToPortLabel;
	private JButton switchOrientationButton;
	private JButton restartTunnelButton;
	private JCheckBox secureEndpointSocketCheckBox;
	private JCheckBox secureListenSocketCheckBox;
	private JLabel listenOnLocalIpLabel;

	TcpTunnelViewActionPanel() {
		// Order matters: layoutUi adds these fields to panels, and Container.add throws
		// NullPointerException for a null component.
		createWidgets();
		layoutUi();
	}
	
	private void layoutUi() {	

		controlPanel = new JPanel();
		controlPanel.setLayout(new BorderLayout());
		controlPanel.setBorder(new EmptyBorder(4,4,4,4));
		
		final JPanel leftPanel = new JPanel();
		// Right alignment with zero horizontal and vertical gaps means the struts added below are
		// the only spacing between components.
		leftPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
		
		leftPanel.add(Box.createHorizontalStrut(5));
		leftPanel.add(listenOnLocalIpLabel);
		leftPanel.add(Box.createHorizontalStrut(5));
		leftPanel.add(localInetAddressCombo);
		leftPanel.add(Box.createHorizontalStrut(10));
		leftPanel.add(listenOnPortLabel);
		leftPanel.add(Box.createHorizontalStrut(5));
		leftPanel.add(listenOnPortField);
		leftPanel.add(Box.createHorizontalStrut(5));			
		leftPanel.add(secureListenSocketCheckBox);
		// The 30 pixel strut visibly separates the listen group from the tunnel-to group.
		leftPanel.add(Box.createHorizontalStrut(30));
		leftPanel.add(tunnelToHostLabel);
		leftPanel.add(Box.createHorizontalStrut(5));
		
		final JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		
		final JPanel rightWestPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
		
		
		rightWestPanel.add(Box.createHorizontalStrut(12));
		rightWestPanel.add(tunnelToPortLabel);
		rightWestPanel.add(Box.createHorizontalStrut(5));
		rightWestPanel.add(tunnelToPortField);
		rightWestPanel.add(Box.createHorizontalStrut(5));		
		rightWestPanel.add(secureEndpointSocketCheckBox);
		rightWestPanel.add(Box.createHorizontalStrut(5));
		
		final JPanel rightEastPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));
		
		rightEastPanel.add(Box.createHorizontalStrut(12));
		rightEastPanel.add(listenButton);
		rightEastPanel.add(Box.createHorizontalStrut(5));
		rightEastPanel.add(restartTunnelButton);
		rightEastPanel.add(Box.createHorizontalStrut(5));
		rightEastPanel.add(switchOrientationButton);

		// Adds a 10 pixel trailing gap after the SSL checkbox, separating it from the listen
		// button panel.
		rightWestPanel.add(Box.createHorizontalStrut(10));
		
		// Within the right panel, the port group is pinned to the west and the button group to the
		// east.
		rightPanel.add(rightWestPanel, BorderLayout.WEST);
		rightPanel.add(rightEastPanel, BorderLayout.EAST);
		
		controlPanel.add(leftPanel, BorderLayout.WEST);
		// In the CENTER slot, the hostname combo takes whatever width the west and east panels
		// leave, so it stretches as the window widens.
		controlPanel.add(hostnameCombo, BorderLayout.CENTER);
		controlPanel.add(rightPanel, BorderLayout.EAST);
	
	}
	
	private List<String> getLocalIpAddressValues() {
		List<String> list = new ArrayList<String>();
		
		// This fixed label always sits at index 0, and getSelectedLocalInetAddress treats that
		// index as no specific address.
		list.add("All Local Addresses");
		try {
			// getNetworkInterfaces can return null, which is why both loops check for null before
			// iterating.
			Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
			while (nics != null && nics.hasMoreElements()) {
				NetworkInterface nic = nics.nextElement();
				Enumeration<InetAddress> ips = nic.getInetAddresses();
				while (ips != null && ips.hasMoreElements()) {
					InetAddress ip = ips.nextElement();
					// Every address of every interface is added as its textual literal, IPv4 and
					// IPv6 alike.
					list.add(ip.getHostAddress());
				}
			}
		} catch (SocketException e) {}
		
		return list;
	}

	InetAddress getSelectedLocalInetAddress() {
		
		// Index 0 is the fixed label entry, so no concrete address is returned for it.
		if (localInetAddressCombo.getSelectedIndex() == 0) {
			return null;
		}
		
		String localIp = (String)localInetAddressCombo.getSelectedItem();
		try {
			// The item is an address literal from getHostAddress, so getByName parses it instead
			// of doing a name lookup.
			return InetAddress.getByName(localIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Also reached when parsing fails, so a caller cannot tell a failed parse from the index 0
		// choice.
		return null;
	}
	
	boolean isListenSslEnabled() {
		return secureListenSocketCheckBox.isSelected();
	}
	
	boolean isTunnelSslEnabled() {
		return secureEndpointSocketCheckBox.isSelected();
	}
	
	private void initHostnameEditor() {
		((JTextComponent)hostnameCombo.getEditor().getEditorComponent()).setMargin(new Insets(2,4,2,4));
		hostnameCombo.getEditor().getEditorComponent().addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {}
			
			public void focusGained(FocusEvent e) {
				// Selecting everything on focus lets a new host be typed straight over the old
				// one.
				hostnameCombo.getEditor().selectAll();
			}
		});
	}

	private void createWidgets() {
		
		// Shared pixel height for every field, combo and button in the bar, so the row lines up.
		final int height = 24;
		
		secureListenSocketCheckBox = new JCheckBox("SSL");
		secureListenSocketCheckBox.setToolTipText("Listen using SSL");
		// Both SSL toggles start from the values stored in Globals.CONFIG.
		secureListenSocketCheckBox.setSelected(Globals.CONFIG.isTcpTunnelListenPortSslEnabled());
		
		secureEndpointSocketCheckBox = new JCheckBox("SSL");
		secureEndpointSocketCheckBox.setToolTipText("Tunnel using SSL");
		secureEndpointSocketCheckBox.setSelected(Globals.CONFIG.isTcpTunnelEndpointPortSslEnabled());
				
		listenOnLocalIpLabel = new JLabel("Listen on:");
		listenOnPortLabel = new JLabel("Port:");
		tunnelToHostLabel = new JLabel("Tunnel to:");
		tunnelToHostLabel.setIconTextGap(4);
		tunnelToHostLabel.setIcon(Icons.getIcon("/org.eclipse.jdt.ui/icons/full/elcl16/synced.gif"));
		
		// The port fields start with the listen and endpoint ports stored in Globals.CONFIG.
		listenOnPortField = new WholeNumberField(Globals.CONFIG.getTcpTunnelListenPort(), 5);
		MiscSwingUtils.setComponentHeight(listenOnPortField, height);
		listenOnPortField.setMargin(new Insets(2,4,2,4));
		
		// The stored host history fills the dropdown, and making the combo editable allows hosts
		// that are not yet in the history.
		hostnameCombo = new JComboBox(Globals.CONFIG.getTcpTunnelHostnameHistory().toArray());
		hostnameCombo.setEditable(true);
		MiscSwingUtils.setComponentHeight(hostnameCombo, height);	
		// A look and feel switch installs a new editor, which gets the same margin and listener.
		MiscSwingUtils.configureComboBoxEditor(hostnameCombo, new Runnable() {
			public void run() {
				initHostnameEditor();
			}
		});
	
		List<String> ipAddress = getLocalIpAddressValues();
		// Not editable, so the selection is always the label entry or one of the enumerated
		// addresses.
		localInetAddressCombo = new JComboBox(ipAddress.toArray());
		localInetAddressCombo.setEditable(false);
		MiscSwingUtils.setComponentHeight(localInetAddressCombo, height);

		tunnelToPortLabel = new JLabel("Port:");
		
		tunnelToPortField = new WholeNumberField(Globals.CONFIG.getTcpTunnelEndpointPort(), 5);
		MiscSwingUtils.setComponentHeight(tunnelToPortField, height);	
		tunnelToPortField.setMargin(new Insets(2,4,2,4));
		
		listenButton = ButtonFactory.getIconTextBorderButton("/org.eclipse.ant.ui/icons/full/elcl16/run_tool.gif", 
				TcpTunnelView.START_LISTENING, "Start Listening for incoming connections");
		listenButton.setMargin(new Insets(0,4,0,4));
		
		// The button is widened by 8 pixels over its preferred width at the shared height; for
		// example, a preferred width of 70 gives a 78 by 24 button.
		MiscSwingUtils.setComponentDimensions(listenButton, listenButton.getPreferredSize().width + 8, height);
	
		restartTunnelButton = ButtonFactory.getIconButton("/org.eclipse.pde.ui/icons/elcl16/refresh.gif", 
				"Reset Tool & Clear Tx Table");
		MiscSwingUtils.setComponentHeight(restartTunnelButton, height);
	
		switchOrientationButton = ButtonFactory.getIconButton("/org.eclipse.ui/icons/full/eview16/default_persp.gif", 
				"Switch View Orientation");
		MiscSwingUtils.setComponentHeight(switchOrientationButton, height);		

		// Select-all on focus lets a new port replace the old one in a single edit, and the listen
		// port field below does the same.
		tunnelToPortField.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {}
			
			public void focusGained(FocusEvent e) {
				tunnelToPortField.selectAll();
			}
		});
		
		listenOnPortField.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {}
			
			public void focusGained(FocusEvent e) {
				listenOnPortField.selectAll();
			}
		});
			
	}

	/**
	 * @return the switchOrientationButton
	 */
	JButton getSwitchOrientationButton() {
		return switchOrientationButton;
	}


	/**
	 * @return the panel
	 */
	JPanel getPanel() {
		return controlPanel;
	}

	/**
	 * @return the listenButton
	 */
	JButton getListenButton() {
		return listenButton;
	}

	/**
	 * @return the hostnameCombo
	 */
	JComboBox getHostnameCombo() {
		return hostnameCombo;
	}

	/**
	 * @return the listenOnPortField
	 */
	JTextField getListenOnPortField() {
		return listenOnPortField;
	}

	/**
	 * @return the tunnelToPortField
	 */
	JTextField getTunnelToPortField() {
		return tunnelToPortField;
	}

	/**
	 * @return the restartTunnelButton
	 */
	JButton getRestartTunnelButton() {
		return restartTunnelButton;
	}

	/**
	 * @return the secureEndpointSocketCheckBox
	 */
	JCheckBox getSecureEndpointSocketCheckBox() {
		return secureEndpointSocketCheckBox;
	}

	/**
	 * @return the secureListenSocketCheckBox
	 */
	JCheckBox getSecureListenSocketCheckBox() {
		return secureListenSocketCheckBox;
	}

	/**
	 * @return the localInetAddressCombo
	 */
	JComboBox getLocalInetAddressCombo() {
		return localInetAddressCombo;
	}

	/**
	 * @return the listenOnLocalIpLabel
	 */
	JLabel getListenOnLocalIpLabel() {
		return listenOnLocalIpLabel;
	}

	/**
	 * @return the listenOnPortLabel
	 */
	JLabel getListenOnPortLabel() {
		return listenOnPortLabel;
	}

	/**
	 * @return the tunnelToHostLabel
	 */
	JLabel getTunnelToHostLabel() {
		return tunnelToHostLabel;
	}

	/**
	 * @return the tunnelToPortLabel
	 */
	JLabel getTunnelToPortLabel() {
		return tunnelToPortLabel;
	}
}
