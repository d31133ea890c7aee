/*
 * Records one tunnel's traffic in both directions. The constructor registers a listener on the
 * tunnel. Each received chunk is appended to an unbounded byte buffer and, while the buffer is
 * under the size limit, also written through an output stream chain into that direction's styled
 * document. The last exception the tunnel reports is kept. dispose unregisters the listener,
 * empties both documents and closes the streams.
 */
package net.cyvedex.nettool.tools.tcptunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;

import net.cyvedex.nettool.net.tunnel.Tunnel;
import net.cyvedex.nettool.net.tunnel.TunnelListener;
import net.cyvedex.nettool.net.tunnel.TunnelListenerAdapter;
import net.cyvedex.nettool.util.DocumentOutputStream;
import net.cyvedex.nettool.util.SwingOutputStream;
import net.cyvedex.swing.MiscSwingUtils;
import net.cyvedex.swing.StripCRLFDocumentFilter;

/**
 * Tracks a tunnel's origin & endpoint data, their documents and IO streams, etc.
 *
 */
public abstract class TunnelSession {
	
	private final DefaultStyledDocument originDocument;
	private final DefaultStyledDocument endpointDocument;
	private final OutputStream originDocumentStream;
	private final OutputStream endpointDocumentStream;
	private final ByteArrayOutputStream originBytes;
	private final ByteArrayOutputStream endpointBytes;
	private final Tunnel tunnel;
	/**
	 * Each reported exception overwrites the previous one, so only the latest is available.
	 */
	private Exception exception; // last exception
	private final TunnelListener tunnelListener;

	public TunnelSession(Tunnel tunnel, int maxDocumentSize) {
		this.tunnel = tunnel;
		
		this.originDocument = new DefaultStyledDocument();
		originDocument.setDocumentFilter(new StripCRLFDocumentFilter());
		this.endpointDocument = new DefaultStyledDocument();
		endpointDocument.setDocumentFilter(new StripCRLFDocumentFilter());
	
		this.originBytes = new ByteArrayOutputStream();
		this.endpointBytes = new ByteArrayOutputStream();
		
		// Bytes written here pass through SwingOutputStream into DocumentOutputStream, which
		// writes them into the document.
		this.originDocumentStream = new SwingOutputStream(new DocumentOutputStream(originDocument));
		this.endpointDocumentStream = new SwingOutputStream(new DocumentOutputStream(endpointDocument));
		
		this.tunnelListener = new TunnelListenerAdapter() {
			@Override
			public void tunnelOriginDataReceived(Tunnel tunnel, byte[] data) {
				try {
					originBytes.write(data);
					// The size is checked after appending. With a limit of 1000, chunks of 600 and
					// 300 are shown (900 total). A following chunk of 200 brings the total to 1100
					// and is not shown, and neither is any later chunk, because the buffer only
					// grows. The byte buffer still keeps everything.
					if (originBytes.size() < maxDocumentSize) {
						originDocumentStream.write(data);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void tunnelException(Tunnel tunnel, Exception exception) {
				TunnelSession.this.exception = exception;
			}
			
			@Override
			public void tunnelEndpointDataReceived(Tunnel tunnel, byte[] data) {
				try {
					endpointBytes.write(data);
					// Same limit rule as the origin side, counted separately on the endpoint
					// buffer.
					if (endpointBytes.size() < maxDocumentSize) {
						endpointDocumentStream.write(data);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		// The listener is registered last, so it only runs once every field it uses is assigned.
		this.tunnel.addListener(tunnelListener);
	}

	public void dispose() {
		try {
			// The listener is removed first, so no new data is written while the documents are
			// being cleared and the streams closed.
			tunnel.removeListener(tunnelListener);
			endpointDocument.remove(0, endpointDocument.getLength());
			originDocument.remove(0, originDocument.getLength());
			originDocumentStream.close();
			endpointDocumentStream.close();
			originBytes.close();
			endpointBytes.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Document getEndpointDocument() {
		return endpointDocument;
	}

	public Document getOriginDocument() {
		return originDocument;
	}
	
	public String getOriginDocumentAsString() {
		return MiscSwingUtils.documentToString(getOriginDocument());
	}
	
	public String getEndpointDocumentAsString() {
		return MiscSwingUtils.documentToString(getEndpointDocument());
	}

	public byte[] getOriginBytes() {
		// Returns the full capture, including bytes beyond the document size limit; the endpoint
		// getter below works the same way.
		return this.originBytes.toByteArray();
	}

	public byte[] getEndpointBytes() {
		return this.endpointBytes.toByteArray();
	}
	
	public Tunnel getTunnel() {
		return this.tunnel;
	}

	public Exception getException() {
		return exception;
	}
	
}
