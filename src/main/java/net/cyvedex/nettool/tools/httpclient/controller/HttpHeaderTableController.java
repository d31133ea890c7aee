package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelRequestHeader;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelRequestHeader.AutoCalculate;
import net.cyvedex.swing.TextFieldCellEditor;

/**
 * Controller class that manages the table on the HTTP client tool app. The
 * table shows the headers sent for an HTTP request.
 */
public class HttpHeaderTableController {

    /**
     * Resource bundle key entry.
     */
    private static final String RESOURCE_REMOVE_HEADER_BUTTON_TEXT = "HttpHeaderTableController.removeHeaderButton.text";

    /**
     * Resource bundle key entry.
     */
    private static final String RESOURCE_ADD_HEADER_BUTTON_TEXT = "HttpHeaderTableController.addHeaderButton.text";

    /**
     * Resource bundle key entry.
     */
    private static final String RESOURCE_DEFAULT_HEADER_VALUE = "HttpHeaderTableController.defaultHeader.value";

    /**
     * Resource bundle key entry.
     */
    private static final String RESOURCE_DEFAULT_HEADER_NAME = "HttpHeaderTableController.defaultHeader.name";


    /**
     * Table shows all the HTTP headers for the selected transaction.
     */
    private JTable table;

    /**
     * Adds a header to the table when clicked.
     */
    private JButton addButton;

    /**
     * Removes a header from the table when clicked. The header to potentially
     * be removed is determined by the currently selected row in the table. If
     * there is no selected row, this button will be disabled.
     */
    private JButton removeButton;

    /**
     * Model that will contain and retrieve HTTP headers.
     */
    private final HttpHeaderTableModel tableModel;

    /**
     * Model of the entire HTTP client tool app.
     */
    private final HttpClientModel toolModel;

    /**
     * Panel that contains the widgets for the table.
     */
    private JPanel containerPanel;

    /**
     * Utility method to select and focus the specified table cell.
     *
     * @param table Table to select and focus the cell.
     * @param row   Row of the cell to select and focus.
     * @param col   Column of the cell to select and focus.
     */
    private static void selectAndFocusTableCell(JTable table, int row, int col) {
        // Only the row interval is set; with cell selection enabled, the column interval on the
        // next line is what picks out a single cell rather than a whole row.
        table.getSelectionModel().setSelectionInterval(row, row);
        table.getColumnModel().getSelectionModel().setSelectionInterval(col, col);
        // Focus is requested so keyboard input goes to the selected cell straight away, for
        // example after the add button took focus.
        table.requestFocusInWindow();
    }

    /**
     * Sets up the action handlers for the add and remove buttons.
     */
    private void addButtonActionListeners() {
        addButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A new header takes the default name and value from the resource bundle and
                    // starts as NOT_SUPPORTED, so its auto-calculate cell is drawn as a label and
                    // cannot be edited until it is renamed.
                    final String headerName = Resources.getString(RESOURCE_DEFAULT_HEADER_NAME);
                    final String headerValue = Resources.getString(RESOURCE_DEFAULT_HEADER_VALUE);
                    HttpTxModelRequestHeader newHeader =
                        new HttpTxModelRequestHeader(headerName,
                                                     headerValue,
                                                     AutoCalculate.NOT_SUPPORTED);

                    // The new header is appended at the end of the request's list, which is why
                    // the new row index is the row count minus one; with 3 headers before the add,
                    // the new row is 2.
                    tableModel.addHttpHeader(newHeader);

                    // Find out the index of the new row we just added.
                    final int newRow = tableModel.getTableModelImpl().getRowCount() - 1;
                    // Selecting the new row also enables the remove button through the selection
                    // listener.
                    selectAndFocusTableCell(table, newRow, 0);
                }
            });

        removeButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The table uses single selection, so the minimum selection index is the only
                    // selected row. The remove button is enabled only while a row is selected, so
                    // the index should not be -1 here.
                    final int selectedRowIndex = table.getSelectionModel().getMinSelectionIndex();
                    tableModel.removeHttpHeader(selectedRowIndex);

                    // The row count is read after the removal. The switch decides which row takes
                    // the selection, so the remove button stays usable while rows remain.
                    switch (tableModel.getTableModelImpl().getRowCount()) {
                        case 0:
                            break; // There are no rows left, so don't do anything.

                        case 1:
                            // After the selected row was removed, there is only one row left.
                            // Select the only remaining row.
                            selectAndFocusTableCell(table, 0, 0);
                            break;

                        default:
                            // Removing row 0 leaves the old row 1 at index 0. Any other row moves
                            // the selection up one; removing row 3 of 5 selects row 2.
                            if (selectedRowIndex == 0) {
                                // Select the first row.
                                selectAndFocusTableCell(table, 0, 0);
                            }
                            else {
                                // The row that was selected no longer exists, so select
                                // the row above it.
                                selectAndFocusTableCell(table, selectedRowIndex - 1, 0);
                            }
                            break;
                    }
                }
            });
    }

    /**
     * Configures the UI widgets for the header table panel.
     */
    private void configureUiWidgets() {
        containerPanel = new JPanel();
        // Both panels are opaque so they fill their own background instead of showing the parent
        // through.
        containerPanel.setOpaque(true);

        final JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setLayout(new BorderLayout());

        final JScrollPane scrollPane = new JScrollPane(table);
        // The vertical scroll bar is always shown, so the table width does not jump when rows are
        // added past the visible area.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(scrollPane, BorderLayout.CENTER);

        this.addButton = new JButton(Resources.getString(RESOURCE_ADD_HEADER_BUTTON_TEXT));
        this.removeButton = new JButton(Resources.getString(RESOURCE_REMOVE_HEADER_BUTTON_TEXT));
        // The button starts disabled because nothing is selected yet. After this, the selection
        // listener and setEnabled control its state.
        removeButton.setEnabled(false);

        // Set the preferred size of the table's visible area.
        // Since the table is in a scroll pane, if there are more rows than fit, the
        // table will scroll.
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));

        final FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(flowLayout);
        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        containerPanel.setLayout(new BorderLayout());
        containerPanel.add(panel, BorderLayout.CENTER);
        // The 5 pixel top inset separates this panel from whatever sits above it.
        containerPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
    }

    /**
     * Constructs a controller instance that controls all of the HTTP header
     * table-related user interface elements.
     *
     * @param toolModel Model of the entire HTTP client tool app.
     */
    public HttpHeaderTableController(HttpClientModel toolModel) {
        tableModel = new HttpHeaderTableModel(toolModel);
        this.toolModel = toolModel;

        table = new JTable(tableModel.getTableModelImpl());
        // Single selection together with cell selection means at most one cell is selected. The
        // remove handler relies on this when it reads only the minimum selection index.
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(false);
        table.setCellSelectionEnabled(true);
        // Renderers and editors are chosen by the column class the model reports: AutoCalculate
        // for the third column and String for the other two.
        table.setDefaultRenderer(HttpTxModelRequestHeader.AutoCalculate.class,
                                 new AutoCalculateCellRenderer(tableModel));
        table.setDefaultRenderer(String.class,
                                 new HeaderTableCellRenderer());
        table.setDefaultEditor(AutoCalculate.class,
                               new AutoCalculateCellEditor(tableModel));
        table.setDefaultEditor(String.class,
                               new TextFieldCellEditor());

        // Widgets must be built before listeners are attached, because the listeners use addButton
        // and removeButton.
        configureUiWidgets();
        addButtonActionListeners();

        final ListSelectionModel lsm = table.getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                // Events sent while the selection is still being dragged are skipped, so the
                // button state changes only once the selection settles.
                if (event.getValueIsAdjusting()) {
                    return;
                }

                // Enable the Remove button if a row has been selected.
                removeButton.setEnabled(!lsm.isSelectionEmpty());
            }
        });

        toolModel.addListener(
            new HttpClientModelListener() {
                public void httpTxFocused(HttpTxModel previouslyFocusedTx,
                                          HttpTxModel newlyFocusedTx) {
                    handleHttpTxFocused(newlyFocusedTx);
                }

                public void uiModeSwitched(final HttpClientModel.UiMode uiMode) {
                    // The mode change is handed to the event dispatch thread, because this
                    // listener may be called from another thread and Swing widgets must be changed
                    // on that thread.
                    SwingUtilities.invokeLater(
                        new Runnable() {
                            public void run() {
                                handleUiModeSwitched(uiMode);
                            }
                        });
                }
            });
    }


    private void handleHttpTxFocused(HttpTxModel newlyFocusedTx) {
        // Focus events are expected on the event dispatch thread; this controller does no work of
        // its own here, because the table model reacts to the focus change itself.
        assert SwingUtilities.isEventDispatchThread();
    }

    /**
     * Performs the necessary UI updates for the tool's new uiMode.
     *
     * @param uiMode New uiMode.
     */
    private void handleUiModeSwitched(HttpClientModel.UiMode uiMode) {
        switch (uiMode) {
            case EDIT:
                setEnabled(true);
                break;

            case VIEW:
            case IN_PROGRESS:
                setEnabled(false);
                break;

            default: // Shouldn't get here
                // Any new UiMode value has to be added above, or this throws as soon as the mode
                // switches.
                throw new IllegalStateException();
        }
    }

    private void setEnabled(boolean enabled) {
        table.setEnabled(enabled);
        addButton.setEnabled(enabled);
        if (!enabled) {
            // When disabling, the selection is cleared and remove is turned off. When enabling,
            // remove is left off until the user selects a row again.
            removeButton.setEnabled(enabled);
            table.getSelectionModel().clearSelection();
        }
    }

    JPanel getPanel() {
        return containerPanel;
    }

    /**
     * Renderer used by the'Auto-calculate?' column. This is needed in order to
     * be able to draw the "Not Supported" text for rows that don't support
     * auto-calculate at all.
     */
    private static class AutoCalculateCellRenderer implements TableCellRenderer, UIResource {

        /**
         * Resource bundle key for the label shown in place of a checkbox.
         */
        private static final String RESOURCE_AUTO_CALCULATE_COLUMN_NOT_SUPPORTED_TEXT = "HttpHeaderTableController.autoCalculateColumn.notSupported.text";

        private final CheckBoxBooleanRenderer checkboxRenderer;
        private final DefaultTableCellRenderer labelRenderer;
        private final HttpHeaderTableModel dataModel;

        /**
         * Constructs a renderer instance with the specified data model. The model
         * is needed in order to check for rows that don't support auto-calculate
         * at all.
         *
         * @param dataModel Model containing the data for the table.
         */
        AutoCalculateCellRenderer(HttpHeaderTableModel dataModel) {
            this.dataModel = dataModel;

            // Set up the renderers that we need.
            labelRenderer = new DefaultTableCellRenderer();
            // Light gray text marks the "not supported" label as inactive.
            labelRenderer.setForeground(Color.LIGHT_GRAY);
            labelRenderer.setHorizontalAlignment(JLabel.CENTER);

            checkboxRenderer = new CheckBoxBooleanRenderer();
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            // The row's real AutoCalculate value is read from the model rather than taken from the
            // value parameter, so the NOT_SUPPORTED case is always checked.
            final AutoCalculate autoCalculate = dataModel.getHeaderTableRow(row)
                                                         .getAutoCalculate();

            if (autoCalculate == AutoCalculate.NOT_SUPPORTED) {
                return labelRenderer.getTableCellRendererComponent(table,
                                                                   Resources.getString(RESOURCE_AUTO_CALCULATE_COLUMN_NOT_SUPPORTED_TEXT),
                                                                   isSelected,
                                                                   hasFocus,
                                                                   row,
                                                                   column);
            }
            else {
                final Boolean isCheckboxTicked;
                // Only AUTO shows as ticked; MANUAL shows unticked.
                if (autoCalculate == AutoCalculate.AUTO) {
                    isCheckboxTicked = Boolean.TRUE;
                }
                else {
                    isCheckboxTicked = Boolean.FALSE;
                }
                return checkboxRenderer.getTableCellRendererComponent(table,
                                                                      isCheckboxTicked,
                                                                      isSelected,
                                                                      hasFocus,
                                                                      row,
                                                                      column);
            }
        }
    }

    /**
     * Renders the 'Auto-calculate?' column data as a Boolean object.
     */
    private static class CheckBoxBooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource {

        /**
         * This empty border is the same size as a typical focus border, so the checkbox does not
         * shift when focus moves between cells.
         */
        private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        public CheckBoxBooleanRenderer() {
            setHorizontalAlignment(JLabel.CENTER);
            setBorderPainted(true);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            }
            else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // A null value renders as unticked.
            setSelected((value != null && ((Boolean) value).booleanValue()));

            if (hasFocus) {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else {
                setBorder(noFocusBorder);
            }

            return this;
        }
    }

    /**
     * Specialized editor for the 'Auto-calculate?' column. Edits the value
     * with a checkbox.
     */
    private static class AutoCalculateCellEditor extends AbstractCellEditor implements TableCellEditor, UIResource {

        /**
         * The row and column of the cell being edited are remembered here, so the action listener
         * knows where to write the new value back.
         */
        private int currentCellRow;
        private int currentCellColumn;

        private JCheckBox autoCalculateCheckBox;
        private final HttpHeaderTableModel tableModel;

        AutoCalculateCellEditor(HttpHeaderTableModel tableModel) {
            this.tableModel = tableModel;

            this.autoCalculateCheckBox = new JCheckBox();
            autoCalculateCheckBox.setHorizontalAlignment(JLabel.CENTER);
            autoCalculateCheckBox.setBorderPainted(true);

            // Add an action listener to check the value back into the model.
            autoCalculateCheckBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Ticked maps to AUTO and unticked to MANUAL. NOT_SUPPORTED never reaches
                        // this editor, because those cells are not editable.
                        final AutoCalculate autoCalc;
                        if (autoCalculateCheckBox.isSelected()) {
                            autoCalc = AutoCalculate.AUTO;
                        }
                        else {
                            autoCalc = AutoCalculate.MANUAL;
                        }

                        // Update the model with the updated value.
                        tableModel.getTableModelImpl()
                                  .setValueAt(autoCalc,
                                              currentCellRow,
                                              currentCellColumn);
                        // The value is written to the model before editing stops, so a click takes
                        // effect at once and the editor does not stay open.
                        fireEditingStopped();
                    }
                });
        }

        public Object getCellEditorValue() {
            // The value comes back from the model, which was already updated by the action
            // listener.
            return tableModel.getHeaderTableRow(currentCellRow).getAutoCalculate();
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            this.currentCellRow = row;
            this.currentCellColumn = column;

            // The cast relies on this editor being registered only for the AutoCalculate column
            // class.
            autoCalculateCheckBox.setSelected(((AutoCalculate) value) == AutoCalculate.AUTO);
            return autoCalculateCheckBox;
        }
    }

    /**
     * Renderer for table cells that contain strings.
     */
    public static class HeaderTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * Ignoring every font change keeps the renderer on the font it was built with, including
         * the changes a look and feel would make.
         */
        @Override
        public void setFont(Font font) {
            // Font changes are ignored.
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {


            // The tooltip shows the full text, so long names and values can be read even when the
            // column is too narrow.
            setToolTipText(value == null ? null : value.toString());

            return super.getTableCellRendererComponent(table,
                                                       value,
                                                       isSelected,
                                                       hasFocus,
                                                       row,
                                                       column);
        }
    }
}
