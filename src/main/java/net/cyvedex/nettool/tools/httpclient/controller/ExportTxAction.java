/*
 * Swing action that asks the user for an export format, serializes the focused HTTP transaction in
 * that format on a background thread and hands the bytes to MainController.saveFile with a
 * suggested file name. Format labels come from resource keys built from each ExportType constant
 * and are kept in EXPORT_CHOICES in the order of ExportType.values(), so a chosen label maps back
 * to its constant by index. The last successfully saved format is stored in Globals.CONFIG and
 * preselected the next time.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelExporter;
import net.cyvedex.nettool.main.ui.MainController;
import net.cyvedex.nettool.util.DateTimeUtils;
import net.cyvedex.swing.Icons;

public class ExportTxAction extends AbstractAction {
	private static final String ENUM_PREFIX = "ExportTxAction.enum.";
	
	/**
	 * Holds the localized labels, indexed the same as ExportType.values().
	 */
	static String[] EXPORT_CHOICES = new String[HttpTxModelExporter.ExportType.values().length];

	static {
		// The key is the prefix plus the constant's name, for example
		// ExportTxAction.enum.requestAsBytes for the requestAsBytes constant.
		for(int x = 0; x < EXPORT_CHOICES.length; x++) {
			EXPORT_CHOICES[x] = Resources.getString(ENUM_PREFIX + HttpTxModelExporter.ExportType.values()[x]);
		}
	}
	
	private HttpClientModel clientModel;
	private HttpClientController controller;
	
	private static final String RESOURCE_ACTION_EXPORT_TEXT = "ExportTxAction.action.text";
	private static final String RESOURCE_ACTION_DIALOG_TITLE = "ExportTxAction.action.dialog.title";
	private static final String RESOURCE_ACTION_EXPORT_TOOLTIP = "ExportTxAction.action.toolTip";
	
	ExportTxAction(HttpClientController controller, HttpClientModel clientModel) {
		// The same icon resource is shown again in the format dialog.
		super(Resources.getString(RESOURCE_ACTION_EXPORT_TEXT), Icons.getIcon("/org.eclipse.ui/icons/full/etool16/saveas_edit.gif"));		
		this.clientModel = clientModel;
		this.controller = controller;
	}
	
    public void actionPerformed(ActionEvent e) {
    	HttpTxModelExporter.ExportType previousExportType = Globals.CONFIG.getHttpClientExportType();
    	// Without a stored format the first choice is preselected.
    	int previousExportTypeIndex = 0;
    	if (previousExportType != null) {
    		previousExportTypeIndex = Arrays.asList(HttpTxModelExporter.ExportType.values()).indexOf(previousExportType);
    	}
    	// The dialog is parented to the controller's UI component and returns the selected label,
    	// or null on cancel.
    	Object value = JOptionPane.showInputDialog(controller.getUIComponent(), null, 
    			Resources.getString(RESOURCE_ACTION_DIALOG_TITLE), JOptionPane.PLAIN_MESSAGE, 
    			Icons.getIcon("/org.eclipse.ui/icons/full/etool16/saveas_edit.gif"), EXPORT_CHOICES, EXPORT_CHOICES[previousExportTypeIndex]);
    	if (value == null) { // User clicked cancel
    		return;
    	}
    	
    	HttpTxModelExporter.ExportType et = null;
    	// Labels are matched by string equality and the loop does not stop early, so if two
    	// constants had the same label the later index would be chosen.
    	for(int x = 0; x < EXPORT_CHOICES.length; x++) {
			if (EXPORT_CHOICES[x].equals(value)) {
				et = HttpTxModelExporter.ExportType.values()[x];
			}
		}
    	
    	
    	if (et == null) { // Invalid user choice
    		return;
    	}
    	final HttpTxModelExporter.ExportType exportType = et;
    	final HttpTxModel tx = clientModel.getFocusedTx();
    	// Serialization runs off the event dispatch thread so the UI stays responsive; the result
    	// and any error go back to it through invokeLater.
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	try {
			        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        HttpTxModelExporter serializer = new HttpTxModelExporter();
			        // The transaction focused at the click is exported and names the file.
			        serializer.export(tx, baos, exportType);
			        final String suggestedFileName = generateSuggestedFileName(tx, exportType);
			        final byte[] bytes = baos.toByteArray();
			        SwingUtilities.invokeLater(new Runnable() {
			        	public void run() {
					        MainController.saveFile(suggestedFileName, bytes);
							// The format is stored only after a successful export, so a failed
							// export leaves the preselected choice unchanged.
							Globals.CONFIG.setHttpClientExportType(exportType);
			        	}
			        });
		    	} catch(final Exception e1) {
			    	// Any exception from serialization or file naming is reported through the
			    	// controller on the event dispatch thread, and no file is saved.
			    	SwingUtilities.invokeLater(new Runnable() { 
			    		public void run() {
			    			controller.handleUiException(e1);
			    		}
			    	});
		    	}
			}
		}).start();
    }
    
    /** Builds a name of the form timestamp_method_host_exportType, ending in .dat or .xml */
    private String generateSuggestedFileName(HttpTxModel tx, HttpTxModelExporter.ExportType exportType) {
        long timestamp = tx.getStartTimestamp();
        // A negative start timestamp is replaced by the current time so the name still begins with
        // a formatted date.
        if (timestamp < 0) {
            timestamp = System.currentTimeMillis();
        }
        // For a GET to example.org exported as responseBodyAsBytes the name is the formatted time
        // followed by _GET_example.org_responseBodyAsBytes.dat; every other export type ends in
        // .xml.
        StringBuilder fileName = new StringBuilder(DateTimeUtils.fileFormat.format(new Date(timestamp)));
        
        fileName.append('_').append(tx.getRequest().getMethod().getName());
        fileName.append('_').append(tx.getRequest().getUrl().getHost());
        fileName.append('_').append(exportType.name());
        switch(exportType) {
        case requestAsBytes:
        case responseAsBytes:
        case responseBodyAsBytes:
        	fileName.append(".dat");
        	break;
    	default:
    		fileName.append(".xml");
    	}

        return fileName.toString();
    }
    
    /**
     * The tooltip is looked up from resources on each call.
     */
    public String getToolTipText() {
		return Resources.getString(RESOURCE_ACTION_EXPORT_TOOLTIP);    	
    }
}
