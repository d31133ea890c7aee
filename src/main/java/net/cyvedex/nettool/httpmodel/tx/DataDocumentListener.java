package net.cyvedex.nettool.httpmodel.tx;

/**
 * A listener for data document events.
 */
public interface DataDocumentListener {

	/**
	 * An event to indicate that a data document is modified.
	 * 
	 * @param dataDocument
	 *            the data document that is modified
	 */
	public void documentModified(DataDocument dataDocument);

	/**
	 * An event to indicate that a data document is finalized.
	 * 
	 * @param dataDocument
	 *            the data document that is finalized
	 */
	public void documentFinalized(DataDocument dataDocument);

}
