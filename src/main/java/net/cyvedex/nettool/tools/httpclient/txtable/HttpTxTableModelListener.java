/*
 * Callbacks that HttpTxTableModel sends to its observers when a transaction row is added, removed
 * or selected, or when the table is cleared.
 */
package net.cyvedex.nettool.tools.httpclient.txtable;

import java.util.EventListener;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;

public interface HttpTxTableModelListener extends EventListener {

	void txAdded(HttpTxTableModel tableModel, HttpTxModel tx);
	void txRemoved(HttpTxTableModel tableModel, HttpTxModel tx);
	void txSelected(HttpTxTableModel tableModel, HttpTxModel tx);
	void txTableCleared(HttpTxTableModel tableModel);
	
}
