/*
 * Keeps the transactions shown in the table, newest first and capped at a configured row count,
 * and presents them to Swing through an inner AbstractTableModel. A transaction is added when the
 * tool model reports a newly focused one that is not already listed. Each added transaction gets a
 * listener that refreshes its row until it completes, fails or is cancelled. A shared
 * ListSelectionModel ties the table's selection to selectedIndex. Adds, removals, selections and
 * clears are reported to HttpTxTableModelListener observers. Mutators are synchronized on this
 * object, and row updates from transaction callbacks are posted with invokeLater.
 */
package net.cyvedex.nettool.tools.httpclient.txtable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;
import net.cyvedex.nettool.httpmodel.tx.DataDocument;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListener;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListenerAdapter;
import net.cyvedex.nettool.httpmodel.tx.HttpTxState;
import net.cyvedex.nettool.tools.httpclient.controller.HttpClientModel;
import net.cyvedex.nettool.tools.httpclient.controller.HttpClientModelListenerAdapter;
import net.cyvedex.nettool.util.DateTimeUtils;

public class HttpTxTableModel {
	public static final String STATUS = "Status";
	public static final String TIMESTAMP = "Timestamp";
	public static final String METHOD = "Method";
	public static final String URL = "URL";
	public static final String RESPONSE_TIME = "Duration (ms)";
	public static final String REQUEST_ENTITY_SIZE = "Request Entity (bytes)";
	public static final String RESPONSE_SIZE = "Response (bytes)";
	public static final String EXCEPTION = "Exception";
	public static final String RESPONSE_STATUS = "Response Status";
	
	/**
	 * The array order fixes the column indexes that getValueAt switches on: 0 Timestamp, 1 Status,
	 * and so on up to 7 Exception.
	 */
	public static final String[] TABLE_COLUMN_NAMES = new String[] { "Timestamp", "Status", "Method", "URL", RESPONSE_TIME, RESPONSE_STATUS, RESPONSE_SIZE, EXCEPTION };

	private final List<HttpTxModel> items;
	private final List<HttpTxTableModelListener> listeners;
	/**
	 * -1 means no selection; it is set by the constructor and clearTable, and can come back from
	 * removeSelectedRow.
	 */
	private int selectedIndex;
	/**
	 * Read once when the model is built, so later config changes do not resize an existing table.
	 */
	private int maxSize = Globals.CONFIG.getTxTableMaxRows();
	
	private final HttpTxModelListener txListener;
	
	private AbstractTableModel tableModel;
	
	private ListSelectionModel selectionModel;

	/**
	 * True only while addItem runs, so the selection change it makes is not treated as a user
	 * selection.
	 */
	private boolean isAddingTxToTable;

	HttpTxTableModel(ListSelectionModel selectionModel, HttpClientModel toolModel) {
		this.selectionModel = selectionModel;
		items = new ArrayList<HttpTxModel>();
		listeners = new ArrayList<HttpTxTableModelListener>();
		selectedIndex = -1;
		tableModel = new TxTableModelImpl();
		
		this.selectionModel.addListSelectionListener(
				new ListSelectionListener() {
					// Adjusting events are skipped, so a drag selects once at release. An empty
					// selection leaves selectedIndex unchanged.
					public void valueChanged(ListSelectionEvent event) {
						assert SwingUtilities.isEventDispatchThread();
						// selection changes caused by addItem itself are ignored
						if (event.getValueIsAdjusting() || isAddingTxToTable) {
							return;
						}
						if (!selectionModel.isSelectionEmpty()) {
				            int selectedRow = selectionModel.getMinSelectionIndex();
				            setSelectedItem(selectedRow);
						}
					}
				});

		toolModel.addListener(
				new HttpClientModelListenerAdapter() {
					@Override
					public void httpTxFocused(HttpTxModel previouslyFocusedTx, HttpTxModel newlyFocusedTx) {
						assert SwingUtilities.isEventDispatchThread();
						if (!contains(newlyFocusedTx)) {
							addItem(newlyFocusedTx);
						}
					}
				});
		
		txListener = new HttpTxModelListenerImpl();
	}
	
	/**
	 * Inserts at the top and trims from the bottom. For example, with maxSize 3 and three rows,
	 * the new row makes four, and the row at index 3 is removed, deleted from the view and
	 * disposed.
	 */
	synchronized void addItem(HttpTxModel tx) {
		items.add(0, tx);
		selectedIndex = 0;
		isAddingTxToTable = true;
		tableModel.fireTableRowsInserted(0, 0);
		// The oldest row is dropped only once the view knows of the new one.
		if (items.size() > maxSize) {
			int lastIndex = items.size()-1;
			HttpTxModel old = items.remove(lastIndex);
			tableModel.fireTableRowsDeleted(lastIndex, lastIndex);
			old.dispose();
		}
		// Happens after trimming, so index 0 is valid. Because of the flag, the listener ignores
		// it, and observers get txAdded but no txSelected.
		this.selectionModel.setSelectionInterval(0, 0);
		tx.addListener(txListener);
		isAddingTxToTable = false;
		notifyTxAdded(tx);
	}
	
	synchronized int indexOf(HttpTxModel item) {
		return items.indexOf(item);
	}
	
	synchronized boolean contains(HttpTxModel item) {
		return items.contains(item);
	}
	
	synchronized void setSelectedItem(int index) {
		// Reselecting the current row sends no txSelected.
		if (index == selectedIndex) {
			return;
		}
		selectedIndex = index;
		notifyTxSelected(getItem(index));
	}
	
	synchronized void dispose() {
		// Listeners are cleared first, so the txTableCleared sent by clearTable reaches no one.
		listeners.clear();
		clearTable();
	}
	
	synchronized void updateTxTableRow(final HttpTxModel row) {
		// The row index is looked up when the task runs, because rows may have shifted or been
		// removed since it was queued; -1 skips the update.
		SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							int index = indexOf(row);
							if (index == -1) {
								return;
							}
							tableModel.fireTableRowsUpdated(index, index);
						}
					});
	}
	
	private synchronized void notifyTxSelected(HttpTxModel item) {
		for (HttpTxTableModelListener listener : listeners) {
			listener.txSelected(this, item);
		}
	}
	
	synchronized int getSelectedIndex() {
		return selectedIndex;
	}
	
	/**
	 * With nothing selected, get(-1) throws IndexOutOfBoundsException.
	 */
	synchronized HttpTxModel getSelectedTxTableRow() {
		return items.get(getSelectedIndex());
	}
	
	/**
	 * Needs a selection; otherwise it throws IllegalStateException. The transaction is disposed
	 * and observers get txRemoved before the new selection is chosen.
	 */
	synchronized void removeSelectedRow() {
		if (selectedIndex == -1) {
			throw new IllegalStateException();
		}
		HttpTxModel tx = items.remove(selectedIndex);
		tx.dispose();
		tableModel.fireTableRowsDeleted(selectedIndex, selectedIndex);
		notifyTxRemoved(tx);
		// The row that moved up into the removed index is selected, else the one above it.
		selectedIndex = Math.min(selectedIndex, items.size() - 1);
		if (selectedIndex >= 0) {
			// This fires the selection listener, but setSelectedItem returns at once because the
			// index already matches, so observers get only the explicit txSelected below.
			this.selectionModel.setSelectionInterval(selectedIndex, selectedIndex);
			notifyTxSelected(items.get(selectedIndex));
		}
	}
	
	/**
	 * Disposes every transaction, resets the selection and fires one delete event for the whole
	 * range, if there was one.
	 */
	synchronized void clearTable() {
		int numItems = 0;
		selectedIndex = -1;
		for (HttpTxModel item : items) {
			item.dispose();
		}
		numItems = items.size();
		items.clear();
		if (numItems > 0) tableModel.fireTableRowsDeleted(0, numItems - 1);
		notifyTableCleared();
	}
	
	private synchronized void notifyTableCleared() {
		for (HttpTxTableModelListener listener : listeners) {
			listener.txTableCleared(this);
		}
	}
	
	private synchronized void notifyTxAdded(HttpTxModel item) {
		for (HttpTxTableModelListener listener : listeners) {
			listener.txAdded(this, item);
		}
	}
	
	synchronized void notifyTxRemoved(HttpTxModel item) {
		for (HttpTxTableModelListener listener : listeners) {
			listener.txRemoved(this, item);
		}
	}
	
	synchronized HttpTxModel getItem(int index) {
		return items.get(index);
	}
	
	public synchronized void addListener(HttpTxTableModelListener listener) {
		listeners.add(listener);
	}

	TableModel getTableModel() {
		return tableModel;
	}

	/**
	 * On completion, exception or cancellation the listener removes itself, so that row gets no
	 * further updates. A cancel request keeps it attached until the outcome.
	 */
	private class HttpTxModelListenerImpl extends HttpTxModelListenerAdapter {
		
		@Override
		public void transactionStarted(HttpTxModel tx, String transactionId) {
			updateTxTableRow(tx);
		}

		@Override
		public void transactionException(HttpTxModel tx, Exception exception) {
			updateTxTableRow(tx);
			tx.removeListener(txListener);
		}

		@Override
		public void transactionCompleted(HttpTxModel tx) {
			updateTxTableRow(tx);
			tx.removeListener(txListener);
		}

		@Override
		public void transactionCancelRequested(HttpTxModel tx) {
			updateTxTableRow(tx);
		}

		@Override
		public void transactionCancelled(HttpTxModel tx) {
			updateTxTableRow(tx);
			tx.removeListener(txListener);
		}
		
		@Override
		public void responseEntityDataReceived(HttpTxModel tx, DataDocument entityBody) {
			updateTxTableRow(tx);
		}

	}
	
	private class TxTableModelImpl extends AbstractTableModel {
		public synchronized int getRowCount() {
			return items.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// Reads the transaction live on each call, so a repaint after fireTableRowsUpdated
			// shows its current state.
			HttpTxModel tx = getItem(rowIndex);
			HttpTxState txState = tx.getTransactionState();
			
			// A transaction that has not started shows only "Not Started" in column 1, with every
			// other cell empty.
			if (txState == HttpTxState.NOT_YET_STARTED) {
				if (columnIndex == 1) {
					return "Not Started";
				}
				return "";
			}
			
			switch (columnIndex) {
				case 0:
					return DateTimeUtils.simpleFormat.format(new Date(tx.getStartTimestamp()));
				case 1:
					switch (txState) {
						case NOT_YET_STARTED:
							return "Not Started";
						case CANCELLING:
							return "Cancelling";
						case CANCELLED:
							return "Cancelled";
						case EXCEPTION:
							return "Exception";
						case IN_PROGRESS:
							return "In Progress";
						case COMPLETED:
							return "Completed";
						default:
							throw new IllegalStateException("Unknown TxState: " + txState);
					}
				case 2:
					return tx.getRequest().getMethod().toString();
				case 3:
					return tx.getRequest().getUrl().toExternalForm();
				case 4:
					// While the transaction is running or cancelling, the end time is not shown.
					// Otherwise it is end minus start, for example 1250 - 1000 gives "250".
					if (txState == HttpTxState.IN_PROGRESS || txState == HttpTxState.CANCELLING) {
						return "...";
					}
					return String.valueOf(tx.getEndTimestamp() - tx.getStartTimestamp());
				case 5: {
					HttpResponseLine responseLine = tx.getResponse().getResponseLine();
					if (responseLine != null) {
						return responseLine.getStatusCodeAndReasonPhrase();
					} else if (txState == HttpTxState.IN_PROGRESS || txState == HttpTxState.CANCELLING) {
						return "...";
					} else {
						return "";
					}
				}
				case 6:
					if (txState == HttpTxState.IN_PROGRESS || txState == HttpTxState.CANCELLING) {
						return "...";
					}
					// A length of -1 shows as "-"; any other length is returned as an Integer,
					// though the column reports String.
					return tx.getResponse().getResponseEntityLength() == -1 ? "-" : Integer.valueOf(tx.getResponse().getResponseEntityLength());
				case 7:
					return tx.getTransactionException() == null ? "" : tx.getTransactionException().toString();
				default:
					throw new IllegalStateException();
			}
		}

		public synchronized int getColumnCount() {
			return TABLE_COLUMN_NAMES.length;
		}

		@Override
		public Class<?> getColumnClass(int c) {
			return String.class;
		}

		@Override
		public String getColumnName(int col) {
			return TABLE_COLUMN_NAMES[col];
		}
	}

}
