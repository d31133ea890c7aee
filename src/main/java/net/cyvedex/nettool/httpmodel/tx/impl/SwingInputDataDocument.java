/*
 * Editable data document backed by a Swing text Document. Edits to the Document drop the cached
 * bytes and notify listeners. setData replaces the text and keeps the exact bytes it was given.
 * getBytes and size return those bytes until the next edit, and after that they are rebuilt from
 * the text.
 */
package net.cyvedex.nettool.httpmodel.tx.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

import net.cyvedex.nettool.httpmodel.tx.DataDocument;
import net.cyvedex.nettool.httpmodel.tx.DataDocumentListener;
import net.cyvedex.nettool.httpmodel.tx.InputDataDocument;

public class SwingInputDataDocument
implements DataDocument,
		   InputDataDocument
{
	private final Document document;
	private final List<DataDocumentListener> listeners;
	/**
	 * Set once by finalizeDocument and never cleared; setData and clearDocument throw afterwards.
	 */
	private boolean isFinalized = false;
	/**
	 * Exact bytes from the last setData, or null when they must be rebuilt from the text.
	 */
	private byte[] data;
	
	public SwingInputDataDocument(Document document)
	{
		this.document = document;
		data = null;
		listeners = new CopyOnWriteArrayList<DataDocumentListener>();

		this.document.addDocumentListener(new DocumentListener()
		{
			// Attribute changes leave the text unchanged, so the bytes stay valid.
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
		data = null;
		for(DataDocumentListener listener: listeners)
			listener.documentModified(this);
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
	
	/**
	 * Without cached bytes, the text is encoded with the platform default charset on every call,
	 * so bytes that are not valid text may not survive the round trip.
	 */
	public byte[] getBytes()
	{
		if(data != null)
			return data;

		return toString().getBytes();
	}

	public void addListener(DataDocumentListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(DataDocumentListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Encodes the whole text each time no bytes are cached.
	 */
	public int size()
	{
		return getBytes().length;
	}

	public Document getDocument()
	{
		return document;
	}

	public void setData(byte[] bytes)
	{
		// Must run on the event dispatch thread; this is checked only when assertions are enabled.
		assert(SwingUtilities.isEventDispatchThread());
		if(isFinalized)
			throw new IllegalStateException(
					"The entity body has already been finalized.");
		byte[] copy = bytes.clone();
		String s = new String(bytes);
		try {
			// Both the remove and the insert fire modification events, and each one clears data.
			// That is why data is assigned only after both, and the listeners are told again so
			// they see the size of the raw bytes.
			document.remove(0, document.getLength());
			document.insertString(document.getLength(), s, SimpleAttributeSet.EMPTY);
			data = copy;
			for(DataDocumentListener listener: listeners)
				listener.documentModified(this);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag is set at once, but listeners hear of it later on the event dispatch thread.
	 */
	public void finalizeDocument()
	{
		isFinalized = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				for(DataDocumentListener listener: listeners)
					listener.documentFinalized(SwingInputDataDocument.this);
			}
		});
	}

	public boolean isDocumentFinalized()
	{
		return isFinalized;
	}

	private void doClearDocument()
	{
		try {
			// The remove fires removeUpdate, which already clears data and notifies listeners.
			document.remove(0, document.getLength());
			data = null;
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public void clearDocument()
		throws IllegalStateException
	{
		if(isFinalized)
			throw new IllegalStateException(
					"The entity body has already been finalized.");
		doClearDocument();
	}
}
