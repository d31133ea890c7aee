package net.cyvedex.nettool.tools.tcptunnel.txtable;

import java.util.EventListener;

/**
 * Listener for changes to a transaction table data model.
 */
public interface TxTableListener extends EventListener {

	/**
	 * Called while the model's lock is held, so a listener blocking on another thread that needs
	 * the model can deadlock.
	 */
	public void txSelected(TxTableDataModel dataModel, TxTableRow item);
	
	public void txRemoved(TxTableDataModel dataModel, TxTableRow item);
	
	public void txAdded(TxTableDataModel dataModel, TxTableRow item);
	
	public void txTableCleared(TxTableDataModel dataModel);
}
