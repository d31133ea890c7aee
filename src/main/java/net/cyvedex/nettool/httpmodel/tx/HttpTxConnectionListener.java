package net.cyvedex.nettool.httpmodel.tx;

import net.cyvedex.nettool.httpmodel.Cookie;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;

/**
 * This interface will be called back by an HttpTxConnection object in response to a
 * progress event. Users of this interface MUST NOT block or perform lengthy
 * processes within the calling thread, as data may still be in the process of
 * being transferred. To avoid memory overuse from having a full transaction
 * queue, a non-blocking pattern must be followed.
 */
public interface HttpTxConnectionListener {

	/**
	 * Called from the transaction connection to indicate that the transaction
	 * is beginning. This call may block without issues, but no transaction data
	 * will be received until after the call returns.
	 */
	public void transactionStarting();

	/**
	 * Called from the transaction connection to indicate that the full response
	 * line has been received. This call may block without issues, but this
	 * method will not be called again unless the connection has been reset.
	 * 
	 * @param responseLine
	 *            the response line received from the transaction
	 * 
	 */
	public void responseLineReceived(HttpResponseLine responseLine);

	/**
	 * Called from the transaction connection to indicate that a collected
	 * response header has been received. This call may block without issues,
	 * but this method will not be called again unless the connection has been
	 * reset. All response headers will be received before body data is received
	 * if there is an HTTP entity body available.
	 * 
	 * @param responseHeader
	 *            the response header received from the transaction.
	 * 
	 */
	public void responseHeaderReceived(HttpHeader responseHeader);

	/**
	 * Called from the transaction connection to indicate that a collected
	 * response cookie has been received. This call may block without issues,
	 * but this method will not be called again unless the connection has been
	 * reset. All cookies will be received before body data is received if there
	 * is an HTTP entity body available.
	 * 
	 * @param responseCookie
	 *            the response cookie received from the transaction.
	 * 
	 */
	public void responseCookieReceived(Cookie responseCookie);

	/**
	 * Called from the transaction connection to indicate that received object
	 * data has been added to the transaction.
	 * 
	 * This method will be called multiple times as additional entity data is
	 * received from the HTTP server. Implementers of this interface must NOT
	 * block on this call or they will delay and throttle the data received.
	 * 
	 * @param data
	 *            the data received from the transaction connection.
	 */
	public void entityDataReceived(byte[] data);

	/**
	 * Called from the transaction connection to indicate that the transaction
	 * is completed. This call may block without issues.
	 */
	public void transactionCompleted();

	/**
	 * Called from the transaction connection to indicate that the transaction
	 * has been canceled. This call will be made if the transaction has been
	 * initiated to ensure a single-method exit on cancel.
	 */
	public void transactionCancelled();

	/**
	 * Called from the transaction connection to indicate that the transaction
	 * completed in an exceptional state.
	 * 
	 * @param e
	 *            the exception recorded for the transaction
	 */
	public void transactionExceptionOccurred(Exception e);

}
