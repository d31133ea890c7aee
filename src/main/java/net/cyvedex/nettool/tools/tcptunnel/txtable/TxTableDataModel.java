package net.cyvedex.nettool.tools.tcptunnel.txtable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import net.cyvedex.nettool.Globals;

/**
 * A data model backing a list of transaction table rows in a JTable.
 */
public class TxTableDataModel extends AbstractTableModel {
	
	private final List<TxTableRow> items;
	private final List<TxTableListener> listeners;
	private final String[] fieldNames;
	private final Class[] fieldClasses;
	private int selectedIndex;
	/**
	 * Read once at construction, so a later configuration change does not resize an existing
	 * model.
	 */
	private int maxSize =Globals.CONFIG.getTxTableMaxRows();
	private TunnelTxTableController tableController;

	/**
	 * Creates a new data model with the specified fields.
	 * 
	 * @param fieldClasses one class per field
	 * @param fieldNames one name per field
	 */
	/*package*/ TxTableDataModel(Class[] fieldClasses, String[] fieldNames, TunnelTxTableController tableController) {
		this.tableController = tableController;
		this.fieldNames = fieldNames;
		this.fieldClasses = fieldClasses;
		items = new ArrayList<TxTableRow>();
		listeners = new ArrayList<TxTableListener>();
		selectedIndex = 0;
	}
	
	/*package*/ synchronized void dispose() {
		listeners.clear();
	}

	/**
	 * Not synchronized, unlike the other accessors; an index past the end throws
	 * IndexOutOfBoundsException.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		return items.get(rowIndex).getFieldValue(fieldNames[columnIndex]);
	}
	
	public synchronized int getColumnCount() {
		return fieldNames.length;
	}
	
	public synchronized int getRowCount() {
		return items.size();
	}

	@Override
	public Class<?> getColumnClass(int c) {
		return fieldClasses[c];
	}

	@Override
	public String getColumnName(int col) {
		return fieldNames[col];
    }
	
	/**
	 * Adds a new item to the top of this model.
	 * 
	 * @param item
	 */
	public synchronized void addItem(TxTableRow item) {
		// Newest rows go first, at index 0, and the view hears of it before any row is dropped.
		items.add(0, item);
		this.fireTableRowsInserted(0, 0);
		
		// too many rows -- remove the last
		if (items.size() > maxSize) {
			int lastIndex = items.size() - 1;
			TxTableRow old = items.remove(lastIndex);
			this.fireTableRowsDeleted(lastIndex, lastIndex);
			// The dropped row is disposed after the delete event so the table never renders a
			// disposed row.
			old.dispose();
		}
		
		selectedIndex = 0;
		
		// Selecting row 0 fires the selection listener, which calls setSelectedItem and so
		// notifies txSelected before txAdded.
		tableController.getTable().getSelectionModel().setSelectionInterval(0, 0);
		selectedIndex = 0;

		// notify listeners
		notifyTxAdded(item);
	}
	
	/**
	 * Determines the index of the specified item.
	 * 
	 * @param item
	 * @return the index, or -1 if not present
	 */
	public synchronized int indexOf(TxTableRow item) {
		return items.indexOf(item);
	}
	
	/**
	 * Determines whether this model contains a particular transaction.
	 * 
	 * @param item
	 * @return true if the item is present
	 */
	public synchronized boolean contains(TxTableRow item) {
		return items.contains(item);
	}
	
	/**
	 * Sets the selected item by index and notifies the listeners.
	 * 
	 * @param index location of item
	 */
	public synchronized void setSelectedItem(int index) {
		selectedIndex = index;

		// The index is not checked; an out-of-range value throws from getItem after selectedIndex
		// is already stored.
		notifyTxSelected(getItem(index));
	}
	
	/**
	 * Fires an update for the specified row.
	 * 
	 * @param item
	 */
	public synchronized void updateTxTableRow(TxTableRow item) {
		int index = indexOf(item);
		if (index == -1) {
			return;
		}
		fireTableRowsUpdated(index, index);

	}

	/**
	 * Notifies all listening <code>TxTableListener</code> instances of a <code>txSelected</code> event.
	 * 
	 * @param item
	 */
	private synchronized void notifyTxSelected(TxTableRow item) {
		for (TxTableListener listener : listeners) {
			listener.txSelected(this, item);
		}
	}
	
	public synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	public synchronized TxTableRow getSelectedTxTableRow() {
		// Throws when nothing is selected, because remove and clear set the index to -1.
		return items.get(getSelectedIndex());
	}

	public synchronized void remove(int index) {
		TxTableRow item = items.remove(index);
		item.dispose();
		fireTableRowsDeleted(index, index);
		notifyTxRemoved(item);
		// Removing a row above the selection shifts the selected row up by one.
		if (index == selectedIndex) {
			selectedIndex = -1;
		} else if (index < selectedIndex) {
			selectedIndex--;
		}
	}
	
	public synchronized void clear() {
		selectedIndex = -1;
		for (TxTableRow item : items) {
			item.dispose();
		}
		int numItems = items.size();
		items.clear();
		// The inclusive last index is the old last row; with no rows there is nothing to report.
		if (numItems > 0) fireTableRowsDeleted(0, numItems - 1);
		notifyTableCleared();
	}
	
	/**
	 * Notify all listening <code>TxTableListener</code> instances that the table was cleared.
	 */
	private synchronized void notifyTableCleared() {
		for (TxTableListener listener : listeners) {
			listener.txTableCleared(this);
		}
	}
	
	/**
	 * Notifies all listening <code>TxTableListener</code> instances of a <code>txAdded</code> event.
	 * 
	 * @param item
	 */
	private synchronized void notifyTxAdded(TxTableRow item) {
		for (TxTableListener listener : listeners) {
			listener.txAdded(this, item);
		}
	}
	
	/**
	 * Notifies all listening <code>TxTableListener</code> instances of a <code>txRemoved</code> event.
	 * 
	 * @param item
	 */
	private synchronized void notifyTxRemoved(TxTableRow item) {
		for (TxTableListener listener : listeners) {
			listener.txRemoved(this, item);
		}
	}

	public synchronized TxTableRow getItem(int index) {
		return items.get(index);
	}
	
	public synchronized void addListener(TxTableListener listener) {
		listeners.add(listener);
	}
}
