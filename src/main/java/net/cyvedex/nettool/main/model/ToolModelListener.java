package net.cyvedex.nettool.main.model;

import java.util.EventListener;

/**
 * A listener for events on the tool model
 * 
 */
public interface ToolModelListener extends EventListener {
	
	/** Fired when the tool has been updated*/
	public void toolUpdated(ToolModel tool);



}
