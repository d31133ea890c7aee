package net.cyvedex.nettool.httpmodel.tx;

/**
 * This class represents a document that is assembled, perhaps in an incremental
 * fashion, by unknown hands.
 */
public interface DataDocument {

	/**
	 * Returns the size of the data document.
	 * 
	 * @return the size of the data document
	 */
	public int size();

	/**
	 * The bytes of the data document.
	 * 
	 * @return the bytes of the data document
	 */
	public byte[] getBytes();

	/**
	 * Returns whether or not the document is fully assembled (e.g. finalized).
	 * 
	 * @return true if the document is fully assembled
	 */
	public boolean isDocumentFinalized();

}
