/*
 * Data document for response data, backed by a Swing text Document. Bytes written to its stream go
 * through a CopyOutputStream that wraps the stream filling the Document. size and getBytes read
 * from that CopyOutputStream rather than from the text. Finalizing blocks further streams and
 * notifies listeners later on the event dispatch thread.
 */
package net.cyvedex.nettool.httpmodel.tx.impl;

import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.cyvedex.nettool.httpmodel.tx.DataDocumentListener;
import net.cyvedex.nettool.httpmodel.tx.OutputDataDocument;
import net.cyvedex.nettool.util.CopyOutputStream;
import net.cyvedex.nettool.util.DocumentOutputStream;
import net.cyvedex.nettool.util.SwingOutputStream;

public class SwingOutputDataDocument
implements OutputDataDocument
{
	private final Document document;
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private final Set<DataDocumentListener> listeners;
	private boolean isFinalized = false;
	private final OutputStream docOutputStream;
	private final CopyOutputStream copyOutputStream;
	
	public SwingOutputDataDocument(Document doc)
	{
		this.listeners = new CopyOnWriteArraySet<DataDocumentListener>();
		this.document = doc;
		docOutputStream = new SwingOutputStream(new DocumentOutputStream(document));
		copyOutputStream = new CopyOutputStream(docOutputStream);
		
		document.addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
			}
			public void removeUpdate(DocumentEvent e)
			{
				handleDocumentModified();
			}
			public void insertUpdate(DocumentEvent e)
			{
				handleDocumentModified();
			}
		});
	}

	private void handleDocumentModified()
			throws IllegalStateException
	{
		for(DataDocumentListener listener: listeners)
			listener.documentModified(this);
	}
	
	public Document getDocument()
	{
		return document;
	}

	public OutputStream getOutputStream()
	{
		// Finalization cannot be undone: every later call throws.
		if(isFinalized)
			throw new IllegalStateException("Document has already been finalized.");
		return copyOutputStream;
	}
	
	public void finalizeDocument()
	{
		isFinalized = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				for(DataDocumentListener listener: listeners)
					listener.documentFinalized(SwingOutputDataDocument.this);
			}
		});
	}

	public void removeListener(DataDocumentListener l)
	{
		listeners.remove(l);
	}

	public void addListener(DataDocumentListener l)
	{
		listeners.add(l);
	}

	/**
	 * Counts the bytes written, not the characters in the Document.
	 */
	public int size()
	{
		return copyOutputStream.size();
	}

	@Override
	public String toString()
	{
		String s = null;
		try {
			s = document.getText(0, document.getLength());
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return s;
	}

	public byte[] getBytes()
	{
		return copyOutputStream.getBytes();
	}

	public boolean isDocumentFinalized()
	{
		return isFinalized;
	}
}
