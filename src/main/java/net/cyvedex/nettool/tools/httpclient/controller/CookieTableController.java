/*
 * Builds a new panel holding one fixed text label on each getComponent call; the constructor keeps
 * no reference to the model it is given.
 */
package net.cyvedex.nettool.tools.httpclient.controller;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModel;

public class CookieTableController {

	public CookieTableController(HttpClientModel toolModel) {
		
	}
	
	private void handleHttpTxFocused(HttpTxModel newlyFocusedTx) {
	    // Checked only when assertions are enabled: the caller must be on the Swing event dispatch
	    // thread.
	    assert SwingUtilities.isEventDispatchThread();
	
	}

	private void handleUiModeSwitched(HttpClientModel.UiMode uiMode) {
		switch (uiMode) {
		}
	}
	
	JPanel getComponent() {
		JPanel panel = new JPanel();
		panel.add(new JLabel("Testing 123"));
		return panel;	
	}
}
