package net.cyvedex.nettool.tools.tcptunnel.txtable;

/**
 * Represents a row of data within a transaction table.
 */
public interface TxTableRow {

	String[] getFieldNames();

	/**
	 * Looked up by the column name the model was built with.
	 */
	Object getFieldValue(String fieldName);
	
	/**
	 * Called by the model when a row is removed, trimmed or cleared; the row must not be used
	 * afterwards.
	 */
	void dispose();
}
