/*
 * Supplies DefaultTransactionConnection instances and advertises a single method group, "HTTP",
 * whose methods come from HttpMethodSupport.
 */
package net.cyvedex.nettool.httpmodel.tx.impl;

import java.util.Collections;
import java.util.List;

import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpMethodSupport;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnection;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnectionListener;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnectionProvider;
import net.cyvedex.nettool.net.SocketConfig;

public class DefaultTransactionConnectionProvider
implements HttpTxConnectionProvider
{
	/**
	 * Immutable one-element list, shared by every caller.
	 */
	private static final List<String> HTTP_METHOD_GROUPS =
		Collections.singletonList("HTTP");
	
	/**
	 * socketConfig is not used; each call returns a new connection over the given request and
	 * listener.
	 */
	public HttpTxConnection getConnection(
			HttpRequest request, 
			HttpTxConnectionListener listener,
			SocketConfig socketConfig)
	{
		return new DefaultTransactionConnection(request, listener);
	}

	public List<String> getSupportedHttpMethodGroups()
	{
		return HTTP_METHOD_GROUPS;
	}
	
	/**
	 * Only the exact, case-sensitive name "HTTP" is accepted. Any other name throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public List<HttpMethod> getMethodsForHttpGroup(String methodGroup)
	{
		if(!methodGroup.equals("HTTP"))
			throw new IllegalArgumentException("Unsupported method group");

		return HttpMethodSupport.getHttpMethods();
	}
}
