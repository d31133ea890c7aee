package net.cyvedex.nettool.httpmodel.tx;

/**
 * This class represents a transaction that can be completed. It can be
 * completed or canceled.
 */
public interface HttpTxConnection {

	/**
	 * Indicates that the transaction can begin. An exception will be thrown if
	 * the transaction is already begun, completed or canceled.
	 * 
	 * @throws IllegalStateException
	 *             if the transaction has already begun or is otherwise
	 *             uninitialized.
	 */
	public void startTransaction() throws IllegalStateException;

	/**
	 * Indicates that the transaction should be canceled.
	 * 
	 * @throws IllegalStateException
	 *             if the transaction has already begun or is otherwise
	 *             uninitialized.
	 */
	public void cancelTransaction() throws IllegalStateException;

}
