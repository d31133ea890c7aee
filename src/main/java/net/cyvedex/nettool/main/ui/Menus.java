/*
 * Builds the File and Edit menus, their items and a Look & Feel submenu. The items for new tools,
 * close tab, exit and copy get only text and mnemonics here; MainController installs their actions
 * through the getters, and setAction then replaces the text with each action's name. The Run GC
 * item and the look-and-feel items carry their own listeners. Choosing a look-and-feel item
 * switches the look and feel, refreshes the main frame and saves the class name to configuration.
 */
package net.cyvedex.nettool.main.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.cyvedex.nettool.Globals;

public class Menus {

	private JMenuBar menuBar = new JMenuBar();

	private JMenu fileMenu = new JMenu("File");

	private JMenu editMenu;

	private JMenuItem newHttpClientMenuItem;

	private JMenuItem newHttpProxyMenuItem;

	private JMenuItem newTcpTunnelMenuItem;

	private JMenuItem closeCurrentTabMenuItem;

	private JMenuItem exitProgramMenuItem;

	private JMenuItem copyMenuItem;

	private JMenu lafMenu;

	private JRadioButtonMenuItem selectedLafMenuItem;

	/**
	 * The order of the add calls sets the File menu layout: new tunnel, client and proxy; close
	 * tab; the look-and-feel submenu; then Run GC and Exit, with a separator between groups.
	 */
	Menus() {

		this.fileMenu.setMnemonic(KeyEvent.VK_F);

		this.editMenu = new JMenu("Edit");
		this.editMenu.setMnemonic(KeyEvent.VK_E);

		this.menuBar.add(fileMenu);
		this.menuBar.add(editMenu);

		this.newHttpClientMenuItem = new JMenuItem("New HTTP Client", KeyEvent.VK_H);
		this.newHttpProxyMenuItem = new JMenuItem("New HTTP Proxy", KeyEvent.VK_P);
		this.newTcpTunnelMenuItem = new JMenuItem("New Tunnel", KeyEvent.VK_T);
		this.closeCurrentTabMenuItem = new JMenuItem("Close Tab", KeyEvent.VK_W);
		this.exitProgramMenuItem = new JMenuItem("Exit", KeyEvent.VK_Q);

		this.copyMenuItem = new JMenuItem("Copy");

		// Edit
		this.editMenu.add(this.copyMenuItem);

		// File
		this.fileMenu.add(this.newTcpTunnelMenuItem);
		this.fileMenu.add(this.newHttpClientMenuItem);
		this.fileMenu.add(this.newHttpProxyMenuItem);
		this.fileMenu.addSeparator();
		this.fileMenu.add(this.closeCurrentTabMenuItem);
		this.fileMenu.addSeparator();
		// createLaFMenu assigns lafMenu itself and returns it, so this stores the same menu again.
		this.lafMenu = this.createLaFMenu();
		this.fileMenu.add(this.lafMenu);
		this.fileMenu.addSeparator();
		JMenuItem runGcMenuItem = new JMenuItem("Run GC");
		runGcMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Running GC (via menu)");
				Runtime.getRuntime().gc();
			}
		});
		this.fileMenu.add(runGcMenuItem);
		this.fileMenu.add(this.exitProgramMenuItem);

	}

	private JMenu createLaFMenu() {
		lafMenu = new JMenu("Look & Feel");
		lafMenu.setMnemonic(KeyEvent.VK_L);

		//   Add the Jgoodies LaF's to UIManager so they can be found
		String[][] lafClasses = { 
			{"JGoodies Windows", "com.jgoodies.looks.windows.WindowsLookAndFeel"},
			{"JGoodies Plastic", "com.jgoodies.looks.plastic.PlasticLookAndFeel"}, 
			{"JGoodies 3D", "com.jgoodies.looks.plastic.Plastic3DLookAndFeel"}, 
			{"JGoodies XP", "com.jgoodies.looks.plastic.PlasticXPLookAndFeel"} 
		};
		// Registering these names adds them to the installed list read below, so they get menu
		// items beside the platform's own looks and feels.
		for (String[] laf : lafClasses) {
			UIManager.installLookAndFeel(laf[0], laf[1]);
		}

		//    Set up menu items
		final UIManager.LookAndFeelInfo[] lafis = UIManager.getInstalledLookAndFeels();
		// One radio item is made for each installed look and feel, in the order UIManager returns
		// them.
		for (final UIManager.LookAndFeelInfo lafi : lafis) {

			final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(lafi.getName());
			final String lafClass = lafi.getClassName();
			this.lafMenu.add(menuItem);
			// The item whose class matches the current look and feel starts selected; if none
			// matches, selectedLafMenuItem stays null until the first choice.
			if (lafClass.equals(UIManager.getLookAndFeel().getClass().getName())) {
				menuItem.setSelected(true);
				this.selectedLafMenuItem = menuItem;
			}
			// The items share no ButtonGroup, so this listener clears the previously selected item
			// by hand to keep exactly one checked.
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {

						// Set this as the selected menu item
						if (selectedLafMenuItem != null && selectedLafMenuItem != menuItem) {
							selectedLafMenuItem.setSelected(false);
						}
						selectedLafMenuItem = menuItem;
						selectedLafMenuItem.setSelected(true);

						// Set the LAF
						UIManager.setLookAndFeel(lafClass);
						// Runs only on a click, after start() has assigned the controller
						// instance, and repaints the existing components in the new look and feel.
						SwingUtilities.updateComponentTreeUI(MainController.getInstance().getView()
								.getFrame());
						Globals.CONFIG.setLookAndFeelClassName(lafClass);

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		return lafMenu;
	}


	public JMenuItem getNewHttpProxyMenuItem() {
		return this.newHttpProxyMenuItem;
	}

	public JMenuItem getNewHttpClientMenuItem() {
		return this.newHttpClientMenuItem;
	}

	public JMenuItem getNewTcpTunnelMenuItem() {
		return this.newTcpTunnelMenuItem;
	}

	public JMenuItem getCloseCurrentTabMenuItem() {
		return this.closeCurrentTabMenuItem;
	}

	public JMenuItem getExitProgramMenuItem() {
		return this.exitProgramMenuItem;
	}

	public JMenu getFileMenu() {
		return this.fileMenu;
	}

	public JMenuBar getMenuBar() {
		return this.menuBar;
	}

	public JMenuItem getCopyMenuItem() {
		return this.copyMenuItem;
	}


}
