package net.cyvedex.swing;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JTextPane;

import net.cyvedex.nettool.util.IOUtils;

/**
 * This class is the drop target for the drag&drop functionality.
 * It accepts plain text and file list drops and puts the dropped
 * text into the <code>JTextPane</code>.
 */
public class DragAndDropTextAreaTarget implements DropTargetListener {
	JTextPane textArea;

	public DragAndDropTextAreaTarget(JTextPane area) {
		textArea = area;
	}

	/**
	 * This methods accepts the drag, sets an insertion caret to indicate valid drop.
	 *
	 * @param e  the event to be processed
	 */
	public void dragEnter(DropTargetDragEvent e) {
		textArea.getCaret().setVisible(true);
		e.acceptDrag(DnDConstants.ACTION_COPY);
	}

	/**
	 * This methods accepts the event <code>e</code> to enable the event flow to continue.
	 *
	 * @param e  the event to be processed
	 */
	public void dragOver(DropTargetDragEvent e) {
		e.acceptDrag(DnDConstants.ACTION_COPY);
	}

	/**
	 * Not used.
	 *
	 * @param e  the event that caused the scroll
	 */
	public void dragScroll(DropTargetDragEvent e) {
	}

	/**
	 * Hides the caret of the <code>JTextPane</code> when the drag leaves it.
	 *
	 * @param e  the drop target drag event
	 */
	public void dragExit(DropTargetEvent e) {
		textArea.getCaret().setVisible(false);
	}

	/**
	 * Not used.
	 *
	 * @param e  the drop target drag event
	 */
	public void dropActionChanged(DropTargetDragEvent e) {
	}

	/**
	 * This method is invoked to reject a drop.
	 */
	protected void doRejectDrop(DropTargetDropEvent dte) {
	}

	/**
	 * This is the Drop Handler. It checks the incoming drop for the supported flavors.
	 * Plain text is inserted directly; for a list of files, the file contents are
	 * inserted into the <code>JTextPane</code>.
	 * Copy drops with any other flavor fail with <code>dropComplete(false)</code>;
	 * drops that are not copies are rejected.
	 *
	 * @param dte  the drop target drop event
	 */
	public void drop(DropTargetDropEvent dte) {
		// get the drop target and transferable for processing
		DropTargetContext targetContext = dte.getDropTargetContext();
		Transferable theTransferable = dte.getTransferable();

		// Only copy drops are handled; a source offering just move or link is rejected below,
		// since the drop never alters the source.
		if ((dte.getSourceActions() & DnDConstants.ACTION_COPY) != 0) {
			// The drop must be accepted before getTransferData is called, and every accepted path
			// must end in dropComplete.
			dte.acceptDrop(DnDConstants.ACTION_COPY);

			// Plain text is checked first, so a source offering both text and a file list is
			// treated as text.
			if (theTransferable.isDataFlavorSupported(DataFlavor.getTextPlainUnicodeFlavor())) {
				doPlainTextDrop(targetContext, theTransferable);
			} else if (theTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				doFileDrop(targetContext, theTransferable);
			} else {
				Logger.global.fine("Unable to complete drag & drop because the data was not of the correct type (text).");
				Toolkit.getDefaultToolkit().beep();
				targetContext.dropComplete(false);
			}

			// Each helper calls dropComplete itself, true or false, so nothing more is done here.
			return;
		} else { // not a copy
			dte.rejectDrop();
			Toolkit.getDefaultToolkit().beep();
			Logger.global.fine("Drop and Drop Rejected.");
			return;
		}
	}

	/**
	 * This method is invoked to drop a list of files.
	 *
	 * @param targetContext  the target drop context
	 * @param transferable  the transferable that represents the data content
	 */
	protected void doFileDrop(DropTargetContext targetContext, Transferable transferable) {
		try {
			// Any failure here, including an unreadable file or a bad cast, falls to the catch and
			// completes the drop as failed.
			List theFileList = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);

			// iterate over the list and retrieve the file contents
			StringBuffer theFileTextBuffer = new StringBuffer();
			Iterator theIterator = theFileList.iterator();

			String[] theFileURLs = new String[theFileList.size()];
			int x = 0;
			int theTotalBytes = 0;
			// File contents are joined back to back with no separator, in list order.
			while (theIterator.hasNext()) {
				File theFile = (File) theIterator.next();
				theFileTextBuffer.append(IOUtils.readFromStream(new FileInputStream(theFile)));

				theFileURLs[x] = theFile.toURL().toString();
				// Bytes are summed as an int, so the total used in the log wraps past about 2 GB.
				theTotalBytes += theFile.length();
				x++;
			}

			// now append text to the UI
			handleTextInsertion(theFileTextBuffer.toString());

			targetContext.dropComplete(true);
			// A single file is logged by its URL; an empty list would make theFileURLs[0] throw,
			// ending in a failed drop.
			if (theFileList.size() < 2) {
				Logger.global.fine("Successful file drag & drop - " + theTotalBytes	+ " bytes from   " + theFileURLs[0]);
			} else {
				Logger.global.fine("Successful multi-file drag & drop - " + theTotalBytes + " total bytes from " + theFileList.size() + " files.");
			}
		} catch (Exception e) {
			Logger.global.fine("Error while dropping file: " + e.getMessage());
			Toolkit.getDefaultToolkit().beep();
			targetContext.dropComplete(false);
		}

	}

	/**
	 * This method is invoked to drop plain text onto the <code>JTextPane</code>.
	 *
	 * @param targetContext  the target drop context
	 * @param transferable  the transferable that represents the data content
	 */
	@SuppressWarnings("deprecation")
	protected void doPlainTextDrop(DropTargetContext targetContext,
			Transferable transferable) {

		try {
			Reader theReader = DataFlavor.getTextPlainUnicodeFlavor()
					.getReaderForText(transferable);

			StringWriter theStringWriter = new StringWriter();

			// read the dropped text character by character
			boolean more = true;

			// Reads until read() returns -1, so the whole dropped text is copied regardless of
			// size.
			while (more) {
				int c = theReader.read();

				if (c != -1) {
					theStringWriter.write(c);
				} else
					more = false;
			}

			String theText = theStringWriter.toString();

			// now append text to the UI
			handleTextInsertion(theText);

			// Completed as successful only after the text has been set on the pane.
			targetContext.dropComplete(true);
			Logger.global.fine("Drag & drop of " + theText.length() + " characters was successful.");
		} catch (Exception ex) {
			System.out.println("Exception while doing plain text extraction: " + ex.toString());
			ex.printStackTrace();
			targetContext.dropComplete(false);
			Logger.global.fine("Unable to complete drag & drop: " + ex.getMessage());
			Toolkit.getDefaultToolkit().beep();
		}

	}

	/**
	 * This method replaces the text of the <code>JTextPane</code> component
	 * with the given string.
	 *
	 * @param dropText  the text to be inserted into the <code>JTextPane</code> component
	 */
	protected void handleTextInsertion(String dropText) {
		// Dropped text replaces the whole pane contents rather than inserting at the caret.
		textArea.setText(dropText);
		textArea.getCaret().setVisible(true);

	}

}
