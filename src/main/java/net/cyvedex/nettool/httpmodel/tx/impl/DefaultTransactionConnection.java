/*
 * Performs one HTTP request with HttpURLConnection on its own thread and reports progress to a
 * connection listener. The thread sends the request, then reports the status line, each header,
 * each body chunk and finally completion. Any exception ends the run with
 * transactionExceptionOccurred instead. cancelTransaction only raises a flag, which the thread
 * checks at fixed points and answers with transactionCancelled.
 */
package net.cyvedex.nettool.httpmodel.tx.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpMethod;
import net.cyvedex.nettool.httpmodel.HttpRequest;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;
import net.cyvedex.nettool.httpmodel.tx.DataDocument;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnection;
import net.cyvedex.nettool.httpmodel.tx.HttpTxConnectionListener;

public class DefaultTransactionConnection
implements HttpTxConnection
{
	private final HttpRequest request;
	private final HttpTxConnectionListener listener;
	/**
	 * Volatile so that a cancel made on another thread is seen by the connection thread.
	 */
	private volatile boolean shouldCancel = false;
	
	DefaultTransactionConnection(HttpRequest request, HttpTxConnectionListener listener)
	{
		if(request == null)
			throw new NullPointerException();
		
		this.request = request;
		this.listener = listener;
	}
	
	/**
	 * Each call starts a new thread named after the URL.
	 */
	public void startTransaction()
				throws IllegalStateException
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				if(checkIsCancelled()) return;
				
				try 
				{
					listener.transactionStarting();

					HttpURLConnection conn = (HttpURLConnection)request.getURL().openConnection();
					// Redirects are not followed, so a redirect status and its headers reach the
					// listener as they are.
					conn.setInstanceFollowRedirects(false);
					conn.setUseCaches(false);
					
					HttpMethod method = request.getRequestLine().getMethod();
					DataDocument requestBody = request.getEntityBody();
					conn.setRequestMethod(method.getName());
					
					for(HttpHeader header: request.getHeaders())
						conn.setRequestProperty(header.getName(), header.getValue());

					// A body is sent only when the method carries one and it is non-empty; an
					// empty POST body sends nothing.
					if(method.hasEntityBody() && requestBody != null && requestBody.size() > 0) {
						conn.setDoOutput(true);
						OutputStream out = conn.getOutputStream();
						out.write(requestBody.getBytes());
					}
					
					if(checkIsCancelled()) return;
					
					// The version comes from the request, not from the server's reply.
					HttpResponseLine responseLine = new HttpResponseLine(
							conn.getResponseCode(), 
							conn.getResponseMessage(),
							request.getRequestLine().getVersion());
					listener.responseLineReceived(responseLine);
					
					// Index 0 is usually the status line, whose key is null, so it is skipped. Each
					// raw header line is reported once, in the order received, until the fields
					// run out.
					for(int x = 0; conn.getHeaderField(x) != null; ++x) {
						String name = conn.getHeaderFieldKey(x);
						if(name != null) {
							listener.responseHeaderReceived(new HttpHeader(name, conn.getHeaderField(x)));
						}
					}
					
					if(checkIsCancelled()) return;
					
					InputStream in = null;
					// getInputStream throws for error statuses such as 404, so the body is then
					// read from the error stream.
					try
					{
						in = conn.getInputStream();
					}
					catch(Exception ex)
					{
						in = conn.getErrorStream();
					}
					
					// With no stream at all (an error status without a body), the response ends
					// with its status line and headers.
					if(in != null) {
						// Reads at most 1024 bytes at a time and passes a copy sized to what was
						// read, so a 2500-byte body arrives as three or more chunks.
						byte[] buf = new byte[1024];
						int bytesRead = -1;
						for(;;) {
							if((bytesRead = in.read(buf)) == -1)
								break;
							byte[] copy = new byte[bytesRead];
							System.arraycopy(buf, 0, copy, 0, bytesRead);
							listener.entityDataReceived(copy);
							// Cancel is seen only between chunks. If a cancel arrives while the
							// final read is under way and that read returns -1, the loop exits and
							// the run ends in completion.
							if(checkIsCancelled()) return;
						}
					}
					listener.transactionCompleted();
				}
				catch(Exception e)
				{
					listener.transactionExceptionOccurred(e);
				}
			}
		};
		Thread t = new Thread(r, "Connect to: " + request.getURL().toString());
		t.start();
	}
	
	/**
	 * Reports cancellation whenever the flag is set. Each caller returns right after a true
	 * result, so one run reports it once.
	 */
	private boolean checkIsCancelled()
	{
		if(shouldCancel) 
		{
			listener.transactionCancelled();
			return true;
		}
		return false;
	}

	/**
	 * Takes effect at the next check; a blocked connect or read is not interrupted.
	 */
	public void cancelTransaction()
	{
		shouldCancel = true;
	}
}
