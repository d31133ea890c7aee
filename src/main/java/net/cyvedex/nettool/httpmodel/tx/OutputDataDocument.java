/*
 * Data document filled through an output stream and then finalized, with listeners for its
 * changes.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.io.OutputStream;

public interface OutputDataDocument
extends DataDocument
{
	public OutputStream getOutputStream();
	
	public void finalizeDocument();
	
	public void removeListener(DataDocumentListener l);
	
	public void addListener(DataDocumentListener l);
}
