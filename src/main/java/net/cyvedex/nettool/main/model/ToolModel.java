package net.cyvedex.nettool.main.model;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * General interface implemented by Tools. 
 * 
 */
public interface ToolModel {
	
	/** Returns the name of the tool (short)		 */
	public String getName();
	
	/** Returns the description of the tool (long)	 */ 
	public String getDescription();
	
	/** Returns the icon of the tool 	 */
	public ImageIcon getIcon();
	
	/** This is called when the tool has been closed. */
	public void shutdown();
	
	/** Adds a listener */
	public void addToolModelListener(ToolModelListener toolModelListener);
	
	/** This is called when the tool has acquired focus on the main window*/
	public void acquireFocus();
	
	/** This is called when the tool loses focus on the main window*/
	public void releaseFocus();
	
	/** This is called to get the GUI for the tool 
	 * @return JPanel Tool GUI*/
	public JPanel getUIComponent();
	

}
