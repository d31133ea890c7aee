package net.cyvedex.nettool.tools.httpclient.controller;

import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListener;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelListenerAdapter;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelRequestHeader;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelRequestHeader.AutoCalculate;

/**
 * Data model that underlies the HTTP header table.
 */
public class HttpHeaderTableModel {

    /**
     * Implementation of table model for HTTP headers.
     */
    private final class TableModelImpl extends AbstractTableModel {

        /**
         * @inheritDoc
         */
        public boolean isCellEditable(int row, int col) {
            // Every cell method reads the focused transaction's headers directly, so rows are only
            // valid while a transaction is focused.
            final HttpTxModelRequestHeader headerRow = txModel.getRequest().getRequestHeaders().get(row);
            switch (col) {
                case 0: // Header name.
                    return true;

                case 1: // Header value.
                    // A value that is calculated automatically cannot be edited by hand.
                    return headerRow.getAutoCalculate() != AutoCalculate.AUTO;

                case 2: // Auto-calculate value. Enable only for headers that support it.
                    return headerRow.getAutoCalculate() != AutoCalculate.NOT_SUPPORTED;

                default:
                    throw new IllegalStateException("Not a valid column: " + col);
            }
        }

        /**
         * @inheritDoc
         */
        public void setValueAt(Object value, int row, int col) {
            assert SwingUtilities.isEventDispatchThread();

            // This flag marks table edits, so the transaction listener skips the events they
            // cause; this model fires its own row update instead. It is not reset if the switch
            // throws.
            isUpdating = true;
            switch (col) {
                case 0: // Set header name.
                    setHeaderName(row, (String) value);
                    break;

                case 1: // Set header value.
                    setHeaderValue(row, (String) value);
                    break;

                case 2: // Set auto calculate value.
                    setHeaderAutoCalculateValue(row, (AutoCalculate) value);
                    break;

                default:
                    throw new IllegalStateException("Not a valid column: " + col);
            }
            isUpdating = false;
        }

        /**
         * Updates the header name of the header table model row at the specified
         * row index with the specified name.
         *
         * @param rowIndex Table row index to set the name for.
         * @param headerName New name to set.
         */
        private void setHeaderName(int rowIndex, String headerName) {
            final HttpTxModelRequestHeader original = txModel.getRequest().getRequestHeaders().get(rowIndex);
            // Writing the same name again changes nothing and fires no event.
            if (original.getName().equals(headerName)) {
                return; // Nothing to do.
            }

            // By default, set new header name.
            HttpTxModelRequestHeader updatedHeader = original.setName(headerName);
            // Renaming a header re-checks auto-calculate support. A name without support is forced
            // to NOT_SUPPORTED, and a supported name that was NOT_SUPPORTED starts as AUTO. A
            // supported name that was already AUTO or MANUAL keeps its setting.
            if (!HttpTxModelRequestHeader.isAutoCalculateSupported(headerName)) {
                updatedHeader = updatedHeader.setAutoCalculate(AutoCalculate.NOT_SUPPORTED);
            }
            else if (original.getAutoCalculate() == AutoCalculate.NOT_SUPPORTED) {
                updatedHeader = updatedHeader.setAutoCalculate(AutoCalculate.AUTO);
            }

            // Update the backing transaction model.
            txModel.getRequest().setRequestHeader(rowIndex, updatedHeader);
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        /**
         * Updates the value of the header table row at the specified row index
         * with the specified value.
         *
         * @param rowIndex Table row index to set the value for.
         * @param value New value to set.
         */
        private void setHeaderValue(int rowIndex, String value) {
            final HttpTxModelRequestHeader original = txModel.getRequest().getRequestHeaders().get(rowIndex);
            if (original.getValue().equals(value)) {
                return; // Nothing to do.
            }

            // Set new header value.
            HttpTxModelRequestHeader updatedHeader = original.setValue(value);

            // Update the backing transaction model.
            txModel.getRequest().setRequestHeader(rowIndex, updatedHeader);
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        private void setHeaderAutoCalculateValue(int row, AutoCalculate autoCalculate) {
            HttpTxModelRequestHeader currentHeader = txModel.getRequest().getRequestHeaders().get(row);
            txModel.getRequest()
                   .setRequestHeader(row, currentHeader.setAutoCalculate(autoCalculate));
            fireTableRowsUpdated(row, row);
        }

        /**
         * @inheritDoc
         */
        public Object getValueAt(int rowIndex, int colIndex) {
            final HttpTxModelRequestHeader row = txModel.getRequest().getRequestHeaders().get(rowIndex);
            switch (colIndex) {
                case 0: // Header name.
                    return row.getHeader().getName();

                case 1: // Header value.
                    return row.getHeader().getValue();

                case 2: // Auto-calculate value.
                    return row.getAutoCalculate();

                default: // Shouldn't happen.
                    throw new IllegalStateException("Not a valid column: " + colIndex);
            }
        }

        /**
         * @inheritDoc
         */
        public int getColumnCount() {
            // Column count, names and classes come from matching lists, so all three must stay in
            // step with the column switches.
            return COLUMN_NAMES.size();
        }

        /**
         * @inheritDoc
         */
        public int getRowCount() {
            // If there is no model, do NOT NPE. Just return zero.
            if (txModel == null) {
                // Before any transaction is focused there are zero rows, so the table can be built
                // safely before the first focus event.
                return 0;
            }
            return txModel.getRequest().getRequestHeaders().size();
        }

        /**
         * @inheritDoc
         */
        public String getColumnName(int col) {
            return COLUMN_NAMES.get(col);
        }

        /**
         * @inheritDoc
         */
        public Class<?> getColumnClass(int c) {
            return COLUMN_CLASSES.get(c);
        }
    }

    /**
     * List of column names.
     */
    private static final List<String> COLUMN_NAMES = Arrays.asList("Name",
                                                                   "Value",
                                                                   "Auto-Calculate?");

    /**
     * List of column classes.
     */
    private static final List<Class> COLUMN_CLASSES =
        Arrays.asList(String.class,
                      String.class,
                      AutoCalculate.class);

    /**
     * Top-level HTTP client tool model.
     */
    private final HttpClientModel toolModel;

    /**
     * Table model instance.
     */
    private final TableModelImpl tableModelImpl;

    /**
     * Transaction model whose request headers will be shown (and edited) in
     * this table's model.
     */
    private HttpTxModel txModel;

    /**
     * Transaction model listener that is attached to the transaction model.
     */
    private final HttpTxModelListener txModelListener;

    /**
     * This is true while setValueAt is writing into the transaction. The transaction listener then
     * stays quiet, so the change is not announced twice.
     */
    private boolean isUpdating = false;

    /**
     * Constructs the HTTP header table data model.
     *
     * @param toolModel Top-level HTTP client tool model.
     */
    public HttpHeaderTableModel(HttpClientModel toolModel) {
        assert SwingUtilities.isEventDispatchThread();
        this.toolModel = toolModel;
        this.tableModelImpl = new TableModelImpl();

        this.toolModel.addListener(new HttpClientModelListenerAdapter() {
            @Override
            public void httpTxFocused(HttpTxModel previousTx, HttpTxModel newTx) {
                HttpHeaderTableModel.this.handleHttpTxFocused(newTx);
            }
        });

        // Set up the implementation of the listener.
        this.txModelListener = new TransactionModelListenerImpl();
    }

    /**
     * Retrieves the newly focused Http transaction model and update this data
     * model with the new transaction.
     *
     * @param newlyFocusedTx Newly focused HTTP transaction.
     */
    private void handleHttpTxFocused(HttpTxModel newlyFocusedTx) {
        assert SwingUtilities.isEventDispatchThread();
        // Focusing the same transaction again does nothing, so its listener is not added twice.
        if (txModel == newlyFocusedTx) {
            return; // No change
        }

        if (txModel != null) {
            // Stop listening to events of the previous transaction, since it is no
            // longer visible.
            txModel.removeListener(txModelListener);
        }

        txModel = newlyFocusedTx;
        // The whole table is refreshed before the new listener is added. A null newly focused
        // transaction would fail on the addListener call.
        tableModelImpl.fireTableDataChanged();
        txModel.addListener(txModelListener);
    }

    /**
     * Adds an HTTP header to this model.
     *
     * @param header HTTP header to add.
     */
    void addHttpHeader(HttpTxModelRequestHeader header) {
        assert SwingUtilities.isEventDispatchThread();
        // No row event is fired here; the table grows when the transaction reports
        // requestHeaderAdded to this model's listener.
        txModel.getRequest().addRequestHeader(header);
    }

    /**
     * Removes the HTTP header at the specified row index.
     *
     * @param rowIndex Index of the row to remove.
     */
    void removeHttpHeader(int rowIndex) {
        assert SwingUtilities.isEventDispatchThread();
        txModel.getRequest().removeRequestHeader(rowIndex);
    }

    /**
     * Returns the HTTP request header row at the specified row index.
     *
     * @param rowIndex Row index to return.
     *
     * @return HTTP request header row at the specified row index.
     */
    HttpTxModelRequestHeader getHeaderTableRow(int rowIndex) {
        assert SwingUtilities.isEventDispatchThread();
        return txModel.getRequest().getRequestHeaders().get(rowIndex);
    }

    /**
     * Returns the implementation of the table model.
     *
     * @return Implementation of the table model.
     */
    TableModel getTableModelImpl() {
        return tableModelImpl;
    }

    /**
     * Listener implementation for the transaction model. The table data model
     * uses these events to fire events needed to update any attached UI widgets.
     */
    private class TransactionModelListenerImpl extends HttpTxModelListenerAdapter {

        /**
         * @inheritDoc
         */
        @Override
        public void requestHeaderAdded(HttpTxModel tx,
                                       int index,
                                       HttpTxModelRequestHeader addedHeader) {
            assert SwingUtilities.isEventDispatchThread();
            if (isUpdating) {
                return;
            }

            // The flag is set while the insert event goes out, so a table edit it triggers does
            // not start a second round of events.
            isUpdating = true;
            tableModelImpl.fireTableRowsInserted(index, index);
            isUpdating = false;
        }

        /**
         * @inheritDoc
         */
        @Override
        public void requestHeaderModified(HttpTxModel tx,
                                          int index,
                                          HttpTxModelRequestHeader previousValue,
                                          HttpTxModelRequestHeader newValue) {
            assert SwingUtilities.isEventDispatchThread();
            if (isUpdating) {
                return;
            }

            tableModelImpl.fireTableRowsUpdated(index, index);
        }

        /**
         * @inheritDoc
         */
        @Override
        public void requestHeaderRemoved(HttpTxModel tx,
                                         int index,
                                         HttpTxModelRequestHeader removedHeader) {
            assert SwingUtilities.isEventDispatchThread();
            if (isUpdating) {
                return;
            }

            tableModelImpl.fireTableRowsDeleted(index, index);
        }
    }
}
