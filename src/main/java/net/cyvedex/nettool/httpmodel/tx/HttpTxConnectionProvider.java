package net.cyvedex.nettool.httpmodel.tx;

import java.util.List;

import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.net.SocketConfig;

/**
 * This interface defines a class that can create transactions.
 */
public interface HttpTxConnectionProvider {

	/**
	 * Creates an HttpTxConnection. Each HttpTxConnection is responsible for sending one HTTP request to
	 * a server, receiving one HTTP response and then waiting for the user to request
	 * cancellation.
	 * 
	 * Callers <b>must</b> call HttpTxConnection.startTransaction() to initiate the transaction or the
	 * transaction will be discarded.
	 * 
	 * @param request the HTTP request object describing the transaction
	 * @param listener the HttpTxConnectionListener object handling asynchronous callbacks
	 * from the HttpTxConnection
	 * @param socketConfig the socket configuration describing the necessary parameters to make the connection
	 * @return a new HttpTxConnection initialized for the HTTP request and HttpTxConnectionListener
	 */
	public HttpTxConnection getConnection(HttpRequest request,
			HttpTxConnectionListener listener, SocketConfig socketConfig);

	/**
	 * Returns the supported connection groups.
	 * 
	 * @return List<String> the supported HTTP connection groups
	 */
	public List<String> getSupportedHttpMethodGroups();

	/**
	 * This method returns a List of HTTP method objects for a given group.
	 * 
	 * @param httpGroup
	 *            the name of the HTTP group to return
	 * @return List<HttpMethod> the list of HttpMethods in an HTTP group or an
	 *         empty List if not found
	 */
	public List<HttpMethod> getMethodsForHttpGroup(String httpGroup);

}
