/*
 * Builds the main window: a frame titled and iconed from configuration, with the Menus bar on top
 * and a tabbed pane filling the center. On construction it restores the saved window bounds. If
 * the saved top-left corner lies on no screen, it uses the configured defaults instead, then
 * writes the bounds it chose back to configuration.
 */
package net.cyvedex.nettool.main.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import net.cyvedex.nettool.Globals;
import net.cyvedex.swing.Icons;

public class MainView {

	private Menus menus;

	private JTabbedPane tabbedPane;

	private final JFrame frame = new JFrame();

	MainView() {

		this.frame.setTitle(Globals.CONFIG.getWindowTitle());
		this.frame.setIconImage(Icons.getIcon("/org.eclipse.debug.ui/icons/full/obj16/rundebug.gif").getImage());

		// Menus
		this.menus = new Menus();
		this.frame.setJMenuBar(this.menus.getMenuBar());

		// Tabs
		this.tabbedPane = new JTabbedPane();
		this.tabbedPane.setDoubleBuffered(true);
		this.frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);

		// Position window based on stored values or default values
		this.configWindowLocationWithGraphicDeviceChecking();

	}
	

	/**
	 * Only the top-left corner is tested, against every configuration of every screen device; for
	 * example, a saved corner at (3000, 100) with a single 1920x1080 screen at the origin matches
	 * nothing, so the defaults are used.
	 */
	private void configWindowLocationWithGraphicDeviceChecking() {
	
		// See if the stored values are valid
		Rectangle windowBounds = Globals.CONFIG.getWindowBounds();
		Point windowTopLeft = new Point(windowBounds.x, windowBounds.y);
		
		boolean isWindowOnDevice = false;
		
		// Check if this point is on a graphic device 
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		for (GraphicsDevice gd : gs) {
			GraphicsConfiguration[] gc = gd.getConfigurations();
			for (GraphicsConfiguration element : gc) {
				Rectangle gcBounds = element.getBounds();
                if (gcBounds.contains(windowTopLeft)) {
                	isWindowOnDevice = true;
                	break;
                }
			}
	        if (isWindowOnDevice) 
	        	break;
		}	
		
		// If window is not on a device, reset location and size to default values
		if (!isWindowOnDevice) {
			// Both position and size are replaced, not just the location.
			windowBounds.setBounds(Globals.CONFIG.getDefaultWindowBounds());
		}
		
		this.frame.setBounds(windowBounds);
		// The preferred size is set because MainController calls pack() after construction, which
		// sizes the frame to its preferred size; without this the restored size would be lost.
		this.frame.setPreferredSize(new Dimension(windowBounds.width, windowBounds.height));

		// Written back so configuration holds the bounds actually used, including the defaults
		// after a reset.
		Globals.CONFIG.setWindowBounds(windowBounds);
		
	}

	public Menus getMenus() {
		return menus;
	}

	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public JFrame getFrame() {
		return this.frame;
	}



}
