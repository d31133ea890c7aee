/*
 * Holds the response side of an HTTP transaction and turns connection callbacks into model state.
 * The connection listener it hands out queues most callbacks onto the transaction's executor.
 * There a handler stores the status line, headers, cookies or body bytes, writes the head into the
 * header document and the body into the entity document, and then notifies the transaction's
 * listeners. Completion, cancellation and failure check and set the transaction state and finalize
 * both documents, so no later writes are accepted.
 */
package net.cyvedex.nettool.httpmodel.tx;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cyvedex.nettool.httpmodel.Cookie;
import net.cyvedex.nettool.httpmodel.HttpHeader;
import net.cyvedex.nettool.httpmodel.HttpResponseLine;

public class HttpTxResponseModel
{
	private final HttpTxModel tx;
	private HttpResponseLine responseLine;
	/**
	 * Copy-on-write lists, so other threads can iterate them while handlers add to them.
	 */
	private final List<HttpHeader> responseHeaders;
	/**
	 * Read-only views over the live lists: callers see later additions but cannot change them.
	 */
	private final List<HttpHeader> unmodifiableResponseHeaders;
	private final List<Cookie> responseCookies;
	private final List<Cookie> unmodifiableResponseCookies;
	private OutputDataDocument responseEntityDoc;
	/**
	 * Receives the response head as text: the status line and each header, each followed by CRLF,
	 * then one bare CRLF once the head is done.
	 */
	private OutputDataDocument responseHeaderDoc;
	private final DataDocumentListener responseEntityListener;
	
	HttpTxResponseModel(final HttpTxModel tx, OutputDataDocument responseEntityDoc, OutputDataDocument responseHeaderDoc)
	{
		this.tx = tx;
		responseHeaders = new CopyOnWriteArrayList<HttpHeader>();
		responseCookies = new CopyOnWriteArrayList<Cookie>();
		unmodifiableResponseCookies = Collections.unmodifiableList(responseCookies);
		unmodifiableResponseHeaders = Collections.unmodifiableList(responseHeaders);
		this.responseEntityDoc = responseEntityDoc;
		// Each entity write is relayed to transaction listeners by its handler on the executor, in
		// order with the other events; the document reports its changes later, on the Swing
		// thread. Finalizing the entity document shuts that executor down, so any later
		// connection callback would have nowhere to run.
		responseEntityListener = new DataDocumentListener() {
			public void documentModified(final DataDocument doc)
			{
			}

			public void documentFinalized(DataDocument doc)
			{
				tx.shutdownExecutor();
			}
		};
		this.responseEntityDoc.addListener(responseEntityListener);
		this.responseHeaderDoc = responseHeaderDoc;
	}

	public DataDocument getResponseEntity()
	{
		return responseEntityDoc;
	}	

	/**
	 * The index is the header's position in responseHeaders, so the third header is reported with
	 * index 2. Headers must come before any body bytes, because the first body chunk finalizes the
	 * header document and its getOutputStream then throws IllegalStateException.
	 */
	private void handleResponseHeaderReceived(final HttpHeader header)
				throws IllegalStateException 
	{
		responseHeaders.add(header);
		final int index = responseHeaders.size()-1;
		
		writeToDocument(responseHeaderDoc, header.toString());
		writeCRLFToDocument(responseHeaderDoc);
		
		for(final HttpTxModelListener listener: tx.getListeners())
			listener.responseHeaderReceived(
					tx, 
					index, 
					header);
	}
	
	/**
	 * Each call returns a new listener, and all of them feed this same model.
	 */
	HttpTxConnectionListener getTxConnectionListener()
	{
		return new ConnectionListenerImpl();
	}
	
	private void handleTransactionExceptionOccurred(final Exception ex)
	{
		// Failure is accepted while the transaction is running or while a cancel is pending. Both
		// documents are finalized before listeners hear of it.
		tx.throwIfNotInState(HttpTxState.IN_PROGRESS, HttpTxState.CANCELLING);
		tx.doSetEndTimestamp();
		tx.setTransactionException(ex);
		tx.doSetModelState(HttpTxState.EXCEPTION);

		responseEntityDoc.finalizeDocument();
		responseHeaderDoc.finalizeDocument();
		
		for(final HttpTxModelListener listener: tx.getListeners())
			listener.transactionException(tx, ex);
	}

	/**
	 * The cookie goes to the cookie session, when there is one, before listeners are told. Its
	 * index is its position in responseCookies.
	 */
	private void handleResponseCookieReceived(final Cookie cookie)
				throws IllegalStateException 
	{
		responseCookies.add(cookie);

		if(tx.getCookieSession() != null)
			tx.getCookieSession().cookieReceived(cookie);

		final int index = responseCookies.size()-1;
		
		for(final HttpTxModelListener listener: tx.getListeners())
			listener.responseCookieReceived(
					tx, 
					index, 
					cookie);
	}

	private void handleResponseLineReceived(final HttpResponseLine responseLine)
	{
		this.responseLine = responseLine;
		writeToDocument(responseHeaderDoc, responseLine.toString());
		writeCRLFToDocument(responseHeaderDoc);

		for(final HttpTxModelListener listener: tx.getListeners())
			listener.responseLineReceived(tx, responseLine);
	}
	
	public HttpResponseLine getResponseLine()
	{
		return responseLine;
	}

	/**
	 * Unlike failure, listeners are told first and the documents are finalized after them.
	 */
	private void handleTransactionCancelled()
	{
		tx.throwIfNotInState(HttpTxState.CANCELLING);
		tx.doSetEndTimestamp();
		tx.doSetModelState(HttpTxState.CANCELLED);

		for(final HttpTxModelListener listener: tx.getListeners())
			listener.transactionCancelled(tx);

		responseHeaderDoc.finalizeDocument();
		responseEntityDoc.finalizeDocument();	
	}
	
	/**
	 * An IOException is printed and not rethrown, so the caller carries on as if the write
	 * succeeded.
	 */
	private static void writeToDocument(OutputDataDocument doc, byte[] bytes)
	{
		try {
			doc.getOutputStream().write(bytes);
		}
		catch(IOException ioEx) {
			ioEx.printStackTrace();
		}
	}
	
	/**
	 * Encodes with the platform default charset.
	 */
	private static void writeToDocument(OutputDataDocument doc, String s)
	{
		writeToDocument(doc, s.getBytes());
	}
	
	private static void writeCRLFToDocument(OutputDataDocument doc)
	{
		writeToDocument(doc, "\r\n".getBytes());
	}
	
	private void handleTransactionCompleted()
	{
		tx.throwIfNotInState(HttpTxState.IN_PROGRESS);
		tx.doSetEndTimestamp();

		// With no body, no chunk has closed the head, so the blank line that ends it is written
		// here.
		if(!responseHeaderDoc.isDocumentFinalized())
		{
			writeCRLFToDocument(responseHeaderDoc);
			responseHeaderDoc.finalizeDocument();
		}

		responseEntityDoc.finalizeDocument();
		// The state is set after the documents are finalized and before listeners run, so
		// listeners see COMPLETED.
		tx.doSetModelState(HttpTxState.COMPLETED);

		for(final HttpTxModelListener listener: tx.getListeners())
			listener.transactionCompleted(tx);
		
		// Redirection is checked last, after completion has been reported.
		tx.checkForRedirection();
	}
	
	HttpHeader getResponseHeaderByName(String headerName)
	{
		// Header names match in any letter case, as in HTTP, and the first header with that name
		// wins.
		for(HttpHeader header: responseHeaders)
			if(header.getName().equalsIgnoreCase(headerName))
				return header;
		
		return null;
	}
	
	public List<HttpHeader> getResponseHeaders()
	{
		return unmodifiableResponseHeaders;
	}
	
	/**
	 * Byte count of the entity document, or -1 when there is none.
	 */
	public int getResponseEntityLength()
	{
		return responseEntityDoc == null ? -1 : responseEntityDoc.size();
	}

	private void handleResponseEntityDataReceived(byte[] bytes)
	{
		// The first body chunk closes the head: a bare CRLF ends it and the header document is
		// finalized, so later chunks skip this block.
		if(!responseHeaderDoc.isDocumentFinalized())
		{
			writeCRLFToDocument(responseHeaderDoc);
			responseHeaderDoc.finalizeDocument();
		}

		writeToDocument(responseEntityDoc, bytes);
		// Listeners receive the whole document rather than the chunk, and can read its growing
		// size.
		for(HttpTxModelListener listener: tx.getListeners())
			listener.responseEntityDataReceived(tx, responseEntityDoc);
	}
	
	public OutputDataDocument getResponseHeaderDoc()
	{
		return responseHeaderDoc;
	}
	
	public List<Cookie> getResponseCookies()
	{
		return unmodifiableResponseCookies;
	}
	
	
	
	/**
	 * Every callback except transactionStarting is queued on the transaction's executor, so its
	 * handler runs off the connection thread. transactionStarting runs directly on the caller's
	 * thread.
	 */
	private final class ConnectionListenerImpl implements HttpTxConnectionListener
	{
		public void transactionExceptionOccurred(final Exception ex)
		{
			tx.getExecutor().execute(new Runnable() {
				public void run()
				{
					handleTransactionExceptionOccurred(ex);
				}
			});
		}
		
		public void transactionCancelled()
		{
			tx.getExecutor().execute(new Runnable() {
				public void run()
				{
					handleTransactionCancelled();
				}
			});
		}
		
		public void transactionCompleted()
		{
			tx.getExecutor().execute(new Runnable() {
				public void run()
				{
					handleTransactionCompleted();
				}
			});
		}
		
		public void entityDataReceived(final byte[] bytes)
		{
			// The handler runs later, so it works on its own copy in case the caller reuses the
			// array.
			final byte[] copy = bytes.clone();
			tx.getExecutor().execute(new Runnable() {
				public void run()
				{
					handleResponseEntityDataReceived(copy);
				}
			});
		}
		
		public void responseHeaderReceived(final HttpHeader header)
		{
			tx.getExecutor().execute(new Runnable() { 
				public void run()
				{
					handleResponseHeaderReceived(header);
				}
			});		
		}
		
		public void responseLineReceived(final HttpResponseLine responseLine)
		{
			tx.getExecutor().execute(new Runnable() { 
				public void run()
				{
					handleResponseLineReceived(responseLine);
				}
			});
		}

		public void transactionStarting()
		{
			tx.handleTransactionStarted();
		}

		public void responseCookieReceived(final Cookie cookie)
		{
			tx.getExecutor().execute(new Runnable() {
				public void run()
				{
					handleResponseCookieReceived(cookie);
				}
			});
		}
	}
}
