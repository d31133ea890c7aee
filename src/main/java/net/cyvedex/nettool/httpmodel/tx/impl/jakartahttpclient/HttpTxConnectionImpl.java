/*
 * Runs one HTTP request on a thread of its own through Commons HttpClient and reports each stage
 * to a listener. The request model is turned into a library method with our headers, virtual host,
 * WebDAV destination and body. The method is executed, and the response line, headers, cookies and
 * body chunks are passed on, followed by completion, cancellation or an exception. Cancellation is
 * a volatile flag set from another thread and polled at fixed points, and a hit aborts the method.
 */
package net.cyvedex.nettool.httpmodel.tx.impl.jakartahttpclient;

import java.io.InputStream;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.cyvedex.nettool.httpmodel.Cookie;
import net.cyvedex.nettool.httpmodel.Http;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpProxy;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;
import net.cyvedex.nettool.httpmodel.tx.DataDocument;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnection;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnectionListener;
import net.cyvedex.nettool.net.SocketConfig;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.webdav.lib.methods.CopyMethod;
import org.apache.webdav.lib.methods.HttpRequestBodyMethodBase;
import org.apache.webdav.lib.methods.MoveMethod;

public class HttpTxConnectionImpl implements HttpTxConnection
{
	//suppress the commons httpclient logging
	static
	{
		// Sets the JDK logger under the library's package name so only warnings and above come
		// through.
		java.util.logging.Logger.getLogger("org.apache.commons.httpclient").setLevel(Level.WARNING);

		//register the custom https socket factory
		Protocol httpsProtocol = new Protocol("https", new SecureProtocolSocketFactoryImpl(), 443);
		// This registration is process-wide, so it applies to every HttpClient in the JVM that
		// uses the default https protocol.
		Protocol.registerProtocol("https", httpsProtocol);
	}

	private final HttpRequest request;
	private final HttpTxConnectionListener listener;
	/**
	 * Volatile so a cancel issued on the caller's thread is seen by the network thread.
	 */
	private volatile boolean shouldCancel = false;
	private final SocketConfig socketConfig;


	HttpTxConnectionImpl(final HttpRequest request, final HttpTxConnectionListener listener, final SocketConfig socketConfig)
	{
		// All three collaborators are required; null fails fast here rather than later on the
		// network thread.
		if (request == null || listener == null || socketConfig == null)
			throw new NullPointerException();

		this.request = request;
		this.listener = listener;
		this.socketConfig = socketConfig;
	}


	/**
	 * Returns at once; all results reach the listener from the new thread.
	 */
	public void startTransaction() throws IllegalStateException
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				// A cancel before the thread runs fires transactionCancelled without
				// transactionStarting.
				if (checkIsCancelled())
					return;

				listener.transactionStarting();

				HttpClient httpClient = new HttpClient();

				HttpClientParams params = new HttpClientParams();

				//custom socket factories for both protocols
				Protocol httpsProtocol = new Protocol("https", new SecureProtocolSocketFactoryImpl(), 443);
				Protocol httpProtocol = new Protocol("http", new ProtocolSocketFactoryImpl(), 80);

				// Only an exact lowercase "https" protocol gets the secure socket factory;
				// anything else goes through the plain one.
				if (request.getURL().getProtocol().equals("https"))
				{
					HttpHost host = new HttpHost(request.getURL().getHost(), request.getURL().getPort(), httpsProtocol);
					httpClient.getHostConfiguration().setHost(host);
				}
				else
				{
					HttpHost host = new HttpHost(request.getURL().getHost(), request.getURL().getPort(), httpProtocol);
					httpClient.getHostConfiguration().setHost(host);
				}

				//set the proxy
				HttpProxy proxy = request.getProxy();

				if (proxy != null)
				{
					HostConfiguration hostConfig = httpClient.getHostConfiguration();
					// With a proxy set, the connection is opened to the proxy instead of the URL's
					// host.
					hostConfig.setProxy(proxy.getProxyHost(), proxy.getProxyPort());
				}

				//set up socket params in the connection manager
				HttpConnectionManagerParams connMgrParams = httpClient.getHttpConnectionManager().getParams();
				// Socket options from the caller's config are applied through the connection
				// manager, which opens the sockets.
				connMgrParams.setReceiveBufferSize(socketConfig.getReceiveBufferSize());
				connMgrParams.setLinger(socketConfig.getSoLinger());
				connMgrParams.setSendBufferSize(socketConfig.getSendBufferSize());
				connMgrParams.setSoTimeout(socketConfig.getSoTimeout());
				connMgrParams.setTcpNoDelay(socketConfig.getTcpNoDelay());

				params.setAuthenticationPreemptive(false);

				//disable the default headers
				params.setParameter("http.default-headers", Collections.EMPTY_SET);

				HttpMethod method = request.getRequestLine().getMethod();
				HttpTxConnectionProviderImpl.HttpClientMethodFactory methodFactory = HttpTxConnectionProviderImpl.getHttpClientMethodFactory(method);
				org.apache.commons.httpclient.HttpMethod httpMethod = methodFactory.createHttpClientMethodInstance();

				// No authentication handling and no redirects, so the listener sees exactly this
				// request's response, for example a 302 as it arrives.
				httpMethod.setDoAuthentication(false);
				httpMethod.setFollowRedirects(false);

				HttpMethodParams methodParams = new HttpMethodParams();

				// A retry count of zero disables automatic retries.
				DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(0, false);

				httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);

				HttpState httpState = new HttpState();
				
				// A fresh state per transaction starts with no cookies, so the cookies read after
				// execution are those stored from this exchange.
				httpState.setCookiePolicy(CookiePolicy.COMPATIBILITY);
				
				try
				{
					// The true flag marks the string as already escaped, so existing percent
					// escapes are kept rather than encoded again.
					URI uri = new URI(request.getURL().toString(), true);
					httpMethod.setURI(uri);
				}
				catch (URIException ex)
				{
					// The listener has already heard transactionStarting; the failure is its final
					// event for this transaction.
					listener.transactionExceptionOccurred(ex);
					return;
				}

				//remove all automatically set request headers
				for (Header header : httpMethod.getRequestHeaders())
					httpMethod.removeRequestHeader(header);

				//now add ours...
				for (HttpHeader header : request.getHeaders())
				{
					// setRequestHeader replaces an earlier header of the same name, so if the
					// request repeats a name only its last value is sent.
					httpMethod.setRequestHeader(header.getName(), header.getValue());

					//configure the virtual host from the Host header
					if (header.getName().equalsIgnoreCase("Host"))
					{
						String hostname = header.getValue();

						// The port is dropped for the virtual host: "example.com:8080" becomes
						// "example.com".
						int colonIndex = hostname.indexOf(':');

						if (colonIndex != -1)
							hostname = hostname.substring(0, colonIndex);

						methodParams.setParameter(HttpMethodParams.VIRTUAL_HOST, hostname);
					}
				}

				//WebDAV COPY and MOVE send the destination that the library is given, taken here from the Destination header
				Header destination = httpMethod.getRequestHeader("Destination");
				// The Destination header already set above is read back and handed to the COPY or
				// MOVE method.
				if (destination != null && httpMethod instanceof CopyMethod)
					((CopyMethod)httpMethod).setDestination(destination.getValue());
				else if (destination != null && httpMethod instanceof MoveMethod)
					((MoveMethod)httpMethod).setDestination(destination.getValue());

				//set the data (if any)
				DataDocument requestBody = request.getEntityBody();

				// A body is sent only if the method allows one and it is non-empty; a body on a
				// method without one is ignored.
				if (method.hasEntityBody() && requestBody != null && requestBody.size() > 0)
				{
					// The two library families take the body through different setters.
					if (httpMethod instanceof EntityEnclosingMethod)
						((EntityEnclosingMethod)httpMethod).setRequestEntity(new ByteArrayRequestEntity(requestBody.getBytes()));
					else if (httpMethod instanceof HttpRequestBodyMethodBase)
						((HttpRequestBodyMethodBase)httpMethod).setRequestBody(requestBody.getBytes());
				}

				// Applied only after the header loop, which may have put a virtual host into these
				// params.
				httpMethod.setParams(methodParams);

				doExecuteTransaction(httpMethod, httpClient, httpState);
			}


			private void doExecuteTransaction(org.apache.commons.httpclient.HttpMethod httpMethod, HttpClient httpClient, HttpState httpState)
			{
				try
				{
					// The host configuration carries the target host and the proxy; the state
					// collects response cookies.
					httpClient.executeMethod(httpClient.getHostConfiguration(), httpMethod, httpState);

					// Each cancel point aborts the method so the library does not read the rest of
					// the response.
					if (checkIsCancelled())
					{
						httpMethod.abort();
						return;
					}

					//fire the response stuff off to the listener
					StatusLine statusLine = httpMethod.getStatusLine();

					// The library's version string is mapped to the project's version value.
					HttpResponseLine responseLine = new HttpResponseLine(statusLine.getStatusCode(), statusLine.getReasonPhrase(), Http.getHttpVersion(statusLine.getHttpVersion()));

					listener.responseLineReceived(responseLine);

					// Header values that are null are passed to the listener as empty strings.
					Header[] responseHeaders = httpMethod.getResponseHeaders();

					//fire off the headers
					for (Header header : responseHeaders)
						listener.responseHeaderReceived(new HttpHeader(header.getName(), header.getValue() == null ? "" : header.getValue()));

					//fire off the cookies
					Cookie[] responseCookies = translateCookies(httpState.getCookies());

					// Every cookie in the state after the exchange is reported, wrapped with this
					// request's URL.
					for (Cookie cookie : responseCookies)
						listener.responseCookieReceived(cookie);

					if (checkIsCancelled())
					{
						httpMethod.abort();
						return;
					}

					//fire off the entity body, if any
					InputStream in = httpMethod.getResponseBodyAsStream();

					if (in != null)
					{
						// Each chunk is copied to an array of the exact length read, so a 300-byte
						// read yields a 300-byte array and the listener never holds the reused
						// buffer.
						byte[] buf = new byte[1024];
						int bytesRead = -1;

						while ((bytesRead = in.read(buf)) != -1)
						{
							byte[] copy = new byte[bytesRead];
							System.arraycopy(buf, 0, copy, 0, bytesRead);

							listener.entityDataReceived(copy);

							if (checkIsCancelled())
							{
								httpMethod.abort();
								return;
							}
						}
					}

					// Fired only after the whole body is read with no cancel along the way.
					listener.transactionCompleted();
				}
				catch (Exception e)
				{
					// Any failure, including one while reading the body, is reported instead of
					// completion.
					listener.transactionExceptionOccurred(e);
				}
				finally
				{
					// Runs on every exit, including the early returns after a cancel.
					httpMethod.releaseConnection();
				}
			}
		};

		// The thread name carries the URL, which helps tell transaction threads apart.
		new Thread(r, "HttpClient net thread: " + request.getURL().toString()).start();
	}


	/**
	 * Each cookie is paired with this request's URL so its request domain can fall back to this
	 * host.
	 */
	private Cookie[] translateCookies(org.apache.commons.httpclient.Cookie[] httpClientCookies)
	{
		Cookie[] cookies = new Cookie[httpClientCookies.length];

		for (int x = 0; x < httpClientCookies.length; x++)
			cookies[x] = new HttpClientCookie(request.getURL(), httpClientCookies[x]);

		return cookies;
	}


	//returns true if the transaction should cancel
	private boolean checkIsCancelled()
	{
		// Returns true at most once per transaction, because every caller returns right after a
		// true result.
		if (shouldCancel)
		{
			listener.transactionCancelled();
			return true;
		}

		return false;
	}


	public void cancelTransaction()
	{
		// Only sets the flag; an execute or read already in progress runs on until the next check.
		shouldCancel = true;
	}
}
