package net.cyvedex.nettool.tools.tcptunnel.txtable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import net.cyvedex.nettool.tools.tcptunnel.TcpTunnelSession;
import net.cyvedex.swing.ButtonFactory;
import net.cyvedex.swing.MemoryHeapWidget;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.UIResources;

/**
 * Controller for the tunnel tx transaction table. 
 */
public class TunnelTxTableController {
	
	private JPanel panel;
	private JPanel buttonPanel;
	private JTable table;
	private JButton clearTxTableButton;
	private JButton clearTxButton;
	private final MemoryHeapWidget memoryHeapWidget;
	private TxTableDataModel tableModel;

	/**
	 * The model is created before the table because the table is built on it, and it keeps this
	 * controller so addItem can move the table selection.
	 */
	public TunnelTxTableController(Class[] fieldTypes, String[] fieldNames) {
		tableModel = new TxTableDataModel(fieldTypes, fieldNames, this);
		table = new JTable(tableModel);
		// replace the default selection model with a single-selection one
		ListSelectionModel selectModel = new DefaultListSelectionModel();
		selectModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setSelectionModel(selectModel);
		// Object, Long and Integer columns share one renderer class with left alignment, so every
		// column gets the row colouring.
		table.setDefaultRenderer(Object.class, new TxTableCellRenderer(JLabel.LEFT));
		table.setDefaultRenderer(Long.class, new TxTableCellRenderer(JLabel.LEFT));
		table.setDefaultRenderer(Integer.class, new TxTableCellRenderer(JLabel.LEFT));
		
		// Both clear buttons are only created and exposed here; their actions are attached by
		// whoever calls the getters.
		clearTxTableButton = ButtonFactory.getIconTextButton("/org.eclipse.ant.ui/icons/full/elcl16/removeall_co.gif", "Clear All Txs");
		clearTxButton = ButtonFactory.getIconTextButton("/org.eclipse.ant.ui/icons/full/elcl16/remove_co.gif", "Clear Selected Tx");
		
		memoryHeapWidget = new MemoryHeapWidget(ButtonFactory.getIconTextButton(
				"/org.eclipse.debug.ui/icons/full/obj16/genericregister_obj.gif", "...", "Click to run GC"));
		MiscSwingUtils.setComponentDimensions(memoryHeapWidget.getButton(), 100, 24);
		
		// Must run last: configureWidgets and initTable use the table, buttons and heap widget
		// built above.
		configureWidgets();
	}

	public JPanel getPanel() {
		return panel;
	}
	
	public JTable getTable() {
		return table;
	}

	/**
	 * Configure and visually arrange all the Swing widgets for this GUI.
	 */
	private void configureWidgets() {
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		buttonPanel = new JPanel();
		buttonPanel.setBorder(new EmptyBorder(4,4,4,4));
		BoxLayout layout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(layout);
		// Leading glue pushes the buttons to the right edge of the bar.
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

		initTable();
	}

	public void dispose() {
		tableModel.dispose();
	}
	
	/**
	 * Set the enabled status of the "Clear Tx Table" and "Clear Tx" buttons.
	 * 
	 * @param enabled	Value to set
	 */
	void setTxTableButtonsEnabled(boolean enabled) {
		clearTxTableButton.setEnabled(enabled);
		clearTxButton.setEnabled(enabled);
	}
	
	/**
	 * Initialize the Tx table and initialize the listeners.
	 */
	private void initTable() {
		table.setPreferredScrollableViewportSize(new Dimension(640, 70));
		// Repeats the single-selection mode already set on the replacement selection model in the
		// constructor.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListSelectionModel rowSM = table.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				// Skips the intermediate events of a drag so listeners see one selection per
				// gesture.
				if (event.getValueIsAdjusting()) {
					return;
				}
				ListSelectionModel lsm = (ListSelectionModel)event.getSource();
				// An empty selection is not forwarded, so the model keeps its last selected index
				// when the table deselects.
				if (!lsm.isSelectionEmpty()) {
					int selectedRow = lsm.getMinSelectionIndex();
					tableModel.setSelectedItem(selectedRow);
				}
			}
		});	
	}
	
	/**
	 * Set whether the Tx table should be enabled.
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled) {
		table.setEnabled(enabled);
	}
	
	/**
	 * Get the table model currently being used by this table.
	 * 
	 * @return	The table model
	 */
	public TxTableDataModel getTableModel() {
		return tableModel;
	}

	/**
	 * Custom implementation of <code>DefaultTableCellRenderer</code> that can report tool tips for individual table cells.
	 * Also overrides behavior so that rows of failed sessions appear in red and rows of running tunnels in green.
	 */
	public class TxTableCellRenderer extends DefaultTableCellRenderer {
		private final int alignment;
		/**
		 * Taken from the table when the renderer is created, so a later table font change is not
		 * picked up.
		 */
		private final Font normalFont = table.getFont();
		private final Font emphasisFont = normalFont.deriveFont(Font.ITALIC);

		public TxTableCellRenderer() {			
			this(SwingConstants.RIGHT);
		}
		
		public TxTableCellRenderer(int alignment) {
			this.alignment = alignment;
			super.setHorizontalAlignment(alignment);
		}
		
		@Override
		public void setFont(Font font) {
			// font changes are ignored
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Reapplied on every call because the superclass may change alignment state between
			// cells.
			setHorizontalAlignment(alignment);
			// derive the underlying session and check its exception/running state
			TcpTunnelSession tunnelSession = (TcpTunnelSession)tableModel.getItem(row);
			setToolTipText(value == null ? null : value.toString());

			if (tunnelSession != null) {
				if (tunnelSession.getException() != null) {
					setBackground(UIResources.COLOR_RED_PALE);
				} else if (tunnelSession.getTunnel().isRunning()) {
					setBackground(UIResources.COLOR_GREEN_PALE);
				} else {
					// Colours persist on the shared component, so the plain case must reset them
					// or earlier rows' red or green would leak into it.
					setBackground(Color.WHITE);
					setForeground(Color.BLACK);
				}
			}
			
			// pass everything on to the underlying renderer so all the necessary
			// state transitions will happen
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	}

	public JButton getClearTxButton() {
		return clearTxButton;
	}

	public JButton getClearTxTableButton() {
		return clearTxTableButton;
	}
}
