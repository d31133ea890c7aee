/*
 * Editable data document contract: content can be cleared until finalized, and listeners attached
 * or removed.
 */
package net.cyvedex.nettool.httpmodel.tx;

public interface InputDataDocument
extends DataDocument
{
	public void clearDocument()
		throws IllegalStateException;
	public void finalizeDocument();
	public void removeListener(DataDocumentListener l);
	public void addListener(DataDocumentListener l);
}
