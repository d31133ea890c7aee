/*
 * Shows one relay direction's traffic in a text pane by swapping in per-session documents.
 * focusTunnelSession moves a single document listener from the old document to the new one. Edits
 * in the focused document then keep the text pane, save button and search widgets enabled only
 * while it holds text. The current document is read back through the search controller, and
 * unfocusing also clears its search markers.
 */
package net.cyvedex.nettool.tools.tcptunnel;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;

import net.cyvedex.nettool.net.tunnel.Tunnel;
import net.cyvedex.swing.text.TextEditorPane;
import net.cyvedex.swing.text.search.TextSearchController;

public class RelayViewController {
	private final RelayView relayView;
	private final TextSearchController textSearchController;
	/**
	 * Built once in initListeners and reused, so the same instance can be removed from one
	 * document and added to the next.
	 */
	private DocumentListener docListener;
	private final Tunnel.RelayDirection relayDirection;
	
	RelayViewController(Tunnel.RelayDirection relayDirection) {
		this.relayDirection = relayDirection;
		TextEditorPane textPane = new TextEditorPane();
		textSearchController = new TextSearchController(textPane);
		relayView = new RelayView(textPane, textSearchController);
	    initListeners();
	    setUIEnabled(false);
	}

	public void dispose() {
		textSearchController.dispose();
	}
	
	private void initListeners() {
		docListener = new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				handleDocumentUpdate();	
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				handleDocumentUpdate();	
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				handleDocumentUpdate();	
			}
		};	
	}
	
	RelayView getRelayView() {
		return relayView;
	}

	Tunnel.RelayDirection getRelayDirection() {
		return relayDirection;
	}
	
	void focusTunnelSession(Document doc) {
		// Refocusing the same document skips this block, so the listener is not added twice; the
		// caret reset and search still run.
		if(doc != this.getCurrentDocument()) {
		    unfocusTunnelSession();// unfocus the current session.
		    relayView.getTextPane().setDocument(doc);// set new document.
		    doc.addDocumentListener(docListener);// listen to new document.
		}
		relayView.getTextPane().setCaretPosition(0);
		boolean hasContent = doc.getLength() > 0;
		setUIEnabled(hasContent);
		if(hasContent) textSearchController.executeSearch();
	}
	
	StyledDocument getCurrentDocument() {
		return textSearchController.getSearchDocument();
	}
	
	void handleDocumentUpdate() {
		if(!currentDocumentHasContent()) {
			setUIEnabled(false);
		} else {
			setUIEnabled(true);
		}
	}
	
	void unfocusTunnelSession() {
		getCurrentDocument().removeDocumentListener(docListener);
		textSearchController.removeSearchMarkersFromDocument();
	}
	
	void resetRelayViewController() {
		unfocusTunnelSession();
		// Replaces the old session's document with a fresh empty one, so setUIEnabled sees length
		// 0.
		relayView.getTextPane().setDocument(getEmptyDocument());
        setUIEnabled(false);
	}
	
	static DefaultStyledDocument getEmptyDocument() {
		return new DefaultStyledDocument();
	}
	
	boolean currentDocumentHasContent() {
		return getCurrentDocument().getLength() > 0;
	}
	
	void setUIEnabled(boolean enabled) {
		// Content overrides the argument: on an empty document even setUIEnabled(true) disables
		// everything, and only a non-empty document uses the value passed in.
		enabled = currentDocumentHasContent() ? enabled : false;
		relayView.getTextPane().setEnabled(enabled);
		relayView.getSaveDataButton().setEnabled(enabled);
		textSearchController.setSearchUIEnabled(enabled);
	}
}
