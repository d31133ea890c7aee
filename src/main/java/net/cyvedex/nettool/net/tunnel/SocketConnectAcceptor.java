package net.cyvedex.nettool.net.tunnel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

/**
 * Blocks and listens for new socket connections which it then passes off 
 * to the server for processing (connecting to endpoint, start relays, etc)
 */
class SocketConnectAcceptor implements Runnable {
	
	private ServerSocket serverSocket;
	private TunnelServer server;
	/** Set by shutdown, so a shutdown that comes before the bind leaves nothing listening. */
	private boolean closed;
	
	SocketConnectAcceptor(final TunnelServer server) {
		this.server = server;
	}
	
	/**
	 * Binds, then accepts until the socket fails or is closed. A bind failure is reported and ends
	 * the thread.
	 */
	public void run() {
		try {
			final ServerSocketFactory ssf = server.getServerSocketFactory();
			synchronized (this) {
				if (closed) return;
				if (server.getListenAddress() == null) {
					serverSocket = ssf.createServerSocket(server.getListenPort());
				} else {
					// A backlog of 50 is passed only because this overload needs one when binding a
					// specific address.
					serverSocket = ssf.createServerSocket(server.getListenPort(), 50, server.getListenAddress());
				}
			}
		}
		catch (final IOException e) {
			server.handleException(e);
			shutdown();
			return;
		}
		
		boolean running = true;
		while (running && serverSocket != null) {
			try {
				final Socket sourceSocket = serverSocket.accept();
				// handleSocketConnect only queues the socket, so accept resumes promptly.
				server.handleSocketConnect(sourceSocket);
			}
			catch (final IOException e) {
				// A null socket means shutdown ran on another thread, and closing caused the
				// accept failure, so it is not reported. Either way the loop ends.
				if (serverSocket == null) {
					running = false;
				} else {
					server.handleException(e);
					running = false;
				}
			}
		}
		shutdown();
	}
	
	synchronized void shutdown() {
		closed = true;
		if (serverSocket != null) {
			try { serverSocket.close(); } 
			catch (final IOException ioe) {}
		}
		// Clearing the field is what tells the accept loop to stop.
		serverSocket = null;
	}
	
}
