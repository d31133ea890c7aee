/*
 * Appends written bytes as text to the end of a Swing Document. Byte arrays become a String
 * through the platform default charset, a single byte becomes one char, and toString reads the
 * whole text back.
 */
package net.cyvedex.nettool.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * An {@code OutputStream} that directly writes bytes
 * to a {@code Document} model.
 */
public class DocumentOutputStream extends OutputStream {

	private final Document document;

	public DocumentOutputStream(Document document) {
		this.document = document;
	}

	@Override
	public void write(int b) throws IOException {
		// The document is final and set only by the constructor, so this throws only when the
		// stream was built with null; close() does not clear it.
		if (document == null) {
			throw new IOException("Document stream is closed.");
		}
		try {
			// The int is cast straight to a char rather than decoded like the array writes, so for
			// example 233 becomes U+00E9.
			document.insertString(document.getLength(), new String(new char[]{(char)b}), null);
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (document == null) {
			throw new IOException("Document stream is closed.");
		}
		try {
			document.insertString(document.getLength(), new String(b), null);
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (document == null) {
			throw new IOException("Document stream is closed.");
		}
		try {
			document.insertString(document.getLength(), new String(b, off, len), null);
		} catch (BadLocationException ble) {
			ble.printStackTrace();
		}
	}

	@Override
	public void close() {
		// no-op since there is nothing to close -- this can be used after close
	}

	public Document getDocument() {
		return document;
	}

	@Override
	public String toString() {
		if (document == null) {
			return "This DocumentOutputStream has no associated Document.";
		} else {
			try {
				return document.getText(0, document.getLength());
			} catch (BadLocationException ble) {
				ble.printStackTrace();
				return ble.toString();
			}
		}
	}
}
