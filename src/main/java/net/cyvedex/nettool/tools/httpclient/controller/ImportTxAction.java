/*
 * Lets the user pick an XML file holding a saved HTTP request and opens it as a new, focused
 * transaction in the client model. actionPerformed shows the file dialog on the event thread, then
 * reads and parses the file on a new thread. On success the parsed request goes back to the event
 * thread, where a transaction is built with the model's cookie session and focused. A failure
 * while reading or parsing is also sent back to the event thread and passed to the controller.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;
import net.cyvedex.nettool.httpmodel.tx.HttpTxModelImporter;
import net.cyvedex.swing.Icons;

/**
 * Display a file open dialog and on success, will import a request from the selected XML file
 * and focus a new Tx for it.
 */
public class ImportTxAction extends AbstractAction {

	private static final String RESOURCE_ACTION_IMPORT_TEXT = "ImportTxAction.action.text";
	private static final String RESOURCE_ACTION_IMPORT_DIALOG_TITLE = "ImportTxAction.action.dialog.title";
	private static final String RESOURCE_ACTION_IMPORT_TOOLTIP = "ImportTxAction.action.toolTip";
	
	private HttpClientModel clientModel;
	private HttpClientController controller;
	
	ImportTxAction(HttpClientController controller, HttpClientModel clientModel) {
		super(Resources.getString(RESOURCE_ACTION_IMPORT_TEXT), Icons.getIcon("/org.eclipse.ui/icons/full/obj16/fldr_obj.gif"));
		this.clientModel = clientModel;
		this.controller = controller;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The dialog opens in the directory remembered from the last successful import.
		JFileChooser fc = new JFileChooser(Globals.CONFIG.getLastDirectoryLocation());
		fc.setFileFilter(new FileFilter() {
			
			@Override
			public String getDescription() {
				return "HTTP Request (XML)";
			}
			
			@Override
			public boolean accept(File file) {
				// The match ignores case, so "REQ.XML" is listed. Directories pass so the user can
				// navigate into them.
				if(file.getName().toLowerCase().endsWith(".xml")) {
					return true;
				} else if(file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});
		int returnVal = fc.showOpenDialog(controller.getUIComponent());
        
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // File reading and parsing run here, off the event thread. Work on the model and on
            // Swing is posted back with invokeLater.
            new Thread(new Runnable() {
            	public void run() {
            	        	
            		try {
		                File file = fc.getSelectedFile();
		                final HttpRequest request;
		                // try-with-resources closes the stream whether the import succeeds or
		                // throws.
		                try (FileInputStream input = new FileInputStream(file)) {
		                	HttpTxModelImporter importer = new HttpTxModelImporter();
		                	request = importer.importRequestFromXML(input);
		                }
		                // This line is reached only after the import returned, so a failed import
		                // leaves the remembered directory unchanged.
		                Globals.CONFIG.setLastDirectoryLocation(file.getParentFile());
		                 	
		                SwingUtilities.invokeLater(new Runnable() {
		                	public void run() {
				                // Create a HTTP Transaction model for the request
				                HttpTxModel tx = HttpTxModel.createHttpTxModelRequest(request, clientModel.getCookieSession());
				                
				                // Focus the model instance.
				                clientModel.focusHttpTransaction(tx);
		                	}		
		                });
            		} catch(final Exception ex) {
        				// Any failure in opening, parsing or saving the directory is reported on
        				// the event thread, as the success path is.
        				SwingUtilities.invokeLater(new Runnable() {
        					public void run() {
        						controller.handleUiException(ex);
        					}
        				});
            		}
            	}
            }).start();
        }
	}

	/**
	 * Returns the localized tooltip text, looked up in the resource bundle on each call.
	 */
	public String getToolTipText() {
		return Resources.getString(RESOURCE_ACTION_IMPORT_TOOLTIP);
	}
}
