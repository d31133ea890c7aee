/*
 * Builds the Swing panel for the transaction list: a single-selection JTable over
 * HttpTxTableModel, a toolbar of buttons, and a memory heap widget. The constructor creates one
 * selection model and gives it to both the model and the table, so clicks on rows reach the
 * model's selection listener. The two clear buttons call into the model. The model's add, remove,
 * select and clear events then come back through handleTxTableModelUpdate, which enables or
 * disables buttons by row count. The New and Clone buttons get no listeners here and are reachable
 * through getters.
 */
package net.cyvedex.nettool.tools.httpclient.txtable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.tools.httpclient.controller.HttpClientModel;
import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.MemoryHeapWidget;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.UIResources;

public class HttpTxTableController {
	
	private JPanel panel;
	
	private JPanel buttonPanel;
	private JTable table;
	
	private JButton clearTxTableButton;
	private JButton clearTxButton;
	private JButton createTxButton;
	private JButton cloneTxButton;
	
	private final MemoryHeapWidget memoryHeapWidget;
	
	private HttpTxTableModel tableModel;

	public HttpTxTableController(final HttpClientModel toolModel) {
		
		// The same instance must go to both the model and the table; otherwise table clicks would
		// not reach the model, and addItem's setSelectionInterval would not highlight the new row.
		ListSelectionModel lsm = new DefaultListSelectionModel();
        lsm.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        tableModel = new HttpTxTableModel(lsm, toolModel);

        table = new JTable(tableModel.getTableModel());
        table.setSelectionModel(lsm);
        
        // All three registrations use the same left-aligned renderer, which colours every row by
        // its transaction state.
        table.setDefaultRenderer(Object.class, new TxTableCellRenderer(SwingConstants.LEFT));
        table.setDefaultRenderer(Long.class, new TxTableCellRenderer(SwingConstants.LEFT));
        table.setDefaultRenderer(Integer.class, new TxTableCellRenderer(SwingConstants.LEFT));
        
        clearTxTableButton = ButtonFactory.getIconTextButton("/org.eclipse.ant.ui/icons/full/elcl16/removeall_co.gif", "Clear All Txs");
        clearTxButton = ButtonFactory.getIconTextButton("/org.eclipse.ant.ui/icons/full/elcl16/remove_co.gif", "Clear Selected Tx");
        createTxButton = ButtonFactory.getIconTextButton("/org.eclipse.jdt.ui/icons/full/obj16/file_obj.gif", "New Tx");
        cloneTxButton = ButtonFactory.getIconTextButton("/org.eclipse.ui/icons/full/etool16/copy_edit.gif", "Clone Tx Request");
        
        // Only New starts enabled because the table starts empty; the other three then follow the
        // row count.
        createTxButton.setEnabled(true);
        cloneTxButton.setEnabled(false);
        clearTxButton.setEnabled(false);
        clearTxTableButton.setEnabled(false);
        
        memoryHeapWidget = new MemoryHeapWidget(ButtonFactory.getIconTextButton("/org.eclipse.debug.ui/icons/full/obj16/genericregister_obj.gif", "...",
				"Click to run GC"));
        
        // Must run after the buttons and memoryHeapWidget exist, because it places them in the
        // toolbar.
        configureWidgets();
		
		clearTxButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						tableModel.removeSelectedRow();
					}
				});;
				
        clearTxTableButton.addActionListener(
        		new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				tableModel.clearTable();
        			}
        		});
        
        // Every model event leads to the same recomputation, so button state always reflects the
        // current row count whatever changed.
        tableModel.addListener(
        		new HttpTxTableModelListener() {
					public void txTableCleared(HttpTxTableModel tableModel) {
						handleTxTableModelUpdate();
					}
					
					public void txSelected(HttpTxTableModel tableModel,
							HttpTxModel tx) {
						handleTxTableModelUpdate();
					}
					
					public void txRemoved(HttpTxTableModel tableModel, HttpTxModel tx) {
						handleTxTableModelUpdate();
					}
					
					public void txAdded(HttpTxTableModel tableModel, HttpTxModel tx) {
						handleTxTableModelUpdate();
					}
				});
	}
	
	/**
	 * Depends only on the row count, not on the selection. For example, removing the only row
	 * leaves 0 rows and disables all three buttons.
	 */
	void handleTxTableModelUpdate() {
        boolean tableIsNonEmpty = tableModel.getTableModel().getRowCount() > 0;
        cloneTxButton.setEnabled(tableIsNonEmpty);
        clearTxButton.setEnabled(tableIsNonEmpty);
        clearTxTableButton.setEnabled(tableIsNonEmpty);
	}
	
	public JPanel getPanel() {
		return panel;
	}
	
	public JTable getTable() {
		return table;
	}
	
	/**
	 * The toolbar goes NORTH and the table's scroll pane goes CENTER. The horizontal glue pushes
	 * the clear buttons and the heap widget to the right edge, while New and Clone stay left.
	 */
	private void configureWidgets() {
		panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        buttonPanel = new JPanel();
        buttonPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        javax.swing.BoxLayout layout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        
        MiscSwingUtils.setComponentDimensions(memoryHeapWidget.getButton(), 100, 24);
        
        buttonPanel.setLayout(layout);
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(createTxButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
		buttonPanel.add(cloneTxButton);
        buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(clearTxButton);
        buttonPanel.add(Box.createHorizontalStrut(12));
		buttonPanel.add(clearTxTableButton);
        buttonPanel.add(Box.createHorizontalStrut(18));
        buttonPanel.add(memoryHeapWidget.getButton());

        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        panel.add(buttonPanel, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        // Sets only the preferred viewport size; the BorderLayout centre can still grow the table
        // beyond it.
        table.setPreferredScrollableViewportSize(new Dimension(640, 70));

	}
	
	public void dispose() {
		tableModel.dispose();
	}
	
	/**
	 * Touches only the two clear buttons, unlike handleTxTableModelUpdate, which also sets Clone.
	 */
	void setTxTableButtonsEnabled(boolean enabled) {
    	clearTxTableButton.setEnabled(enabled);
    	clearTxButton.setEnabled(enabled);
	}

	/**
	 * Only the table is affected; the toolbar buttons keep their state.
	 */
	public void setEnabled(boolean enabled) {
		table.setEnabled(enabled);
	}

	public HttpTxTableModel getTableModel() {
		return tableModel;
	}
	
	/**
	 * Inner (non-static) class, so it can read the enclosing controller's tableModel to find the
	 * transaction behind each row.
	 */
	public class TxTableCellRenderer extends DefaultTableCellRenderer {
		
		private final int alignment;

		public TxTableCellRenderer() {
			this(SwingConstants.RIGHT);
		}
		
		public TxTableCellRenderer(int alignment) {
			this.alignment = alignment;
			super.setHorizontalAlignment(alignment);
		}
		
		/**
		 * DefaultTableCellRenderer calls setFont with the table's font on every cell; this no-op
		 * means that font is never applied.
		 */
		public void setFont(Font font) { }
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			setHorizontalAlignment(alignment);
			
			// The view row is used directly as the index into the model's list.
			HttpTxModel tx = tableModel.getItem(row);
		    
		    setToolTipText(value == null ? null : value.toString());
		    
		    // COMPLETED and NOT_YET_STARTED fall to the default case. Exception, cancelling and
		    // cancelled rows share the same pale red.
		    switch (tx.getTransactionState()) {
		    	case IN_PROGRESS:
		    		setBackground(UIResources.COLOR_GREEN_PALE);
		    		break;
		    	case EXCEPTION:
		    		setBackground(UIResources.COLOR_RED_PALE);
		    		break;
		    	case CANCELLING:
		    	case CANCELLED:
		    		setBackground(UIResources.COLOR_RED_PALE);
		    		break;
		    	default:
		    		setBackground(Color.WHITE);
		    		setForeground(Color.BLACK);
		    }
			// Called last because the superclass sets the text and, for a selected cell, replaces
			// the background with the table's selection colour, so selection still shows over the
			// state colour.
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	public JButton getClearTxButton() {
		return clearTxButton;
	}

	public JButton getClearTxTableButton() {
		return clearTxTableButton;
	}

	public JButton getCloneTxButton() {
		return cloneTxButton;
	}

	public JButton getCreateTxButton() {
		return createTxButton;
	}
	
}
