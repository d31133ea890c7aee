/*
 * main turns name=value arguments into socket factories and a TcpTunnelFactory, then starts a
 * TunnelServer. start runs a SocketConnectAcceptor on its own thread; each accepted socket comes
 * back through handleSocketConnect, which queues a SocketDispatcher on a single-thread executor.
 * The dispatcher builds the tunnel, tracks it in activeTunnels until it ends or fails, notifies
 * listeners and runs it on a new thread. The socketConnectAcceptor field serves as the started
 * flag: start, handleSocketConnect, handleException and shutdown all read it.
 */
package net.cyvedex.nettool.net.tunnel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import net.cyvedex.nettool.Globals;
import net.cyvedex.nettool.net.ServerSocketConfig;
import net.cyvedex.nettool.net.ServerSocketConfigSocketFactory;
import net.cyvedex.nettool.net.SocketConfig;
import net.cyvedex.nettool.net.SocketConfigSocketFactory;
import net.cyvedex.nettool.net.tunnel.tcptunnel.TcpTunnelConfig;
import net.cyvedex.nettool.net.tunnel.tcptunnel.TcpTunnelFactory;

/**
 * This is the main class for running the tcp tunnel server app.  The 
 * TunnelServer listens for incoming socket connections for a given port.  
 * When a socket connects, the server begins a tunnel session (with an 
 * endpoint) through which data can be sent/received.  Data that arrives 
 * back from the endpoint is sent back over the originating socket.  
 * Data received on the initial socket is sent through the tunnel to 
 * the endpoint.  
 */
public class TunnelServer {

	public static void main(String[] args) {
		try {
			Globals.CONFIG.getSslManager();  // touch sslManager for initialization
			
			final Map<String, String> map = new HashMap<String, String>();
			// Each argument is split on '=': "-listen.port=7000" maps key "-listen.port" to
			// "7000"; an argument without '=' throws and ends in the usage message.
			for (final String arg : args) {
				final StringTokenizer tk = new StringTokenizer(arg, "=");
				map.put(tk.nextToken(), tk.nextToken());
			}
			
			// A missing or non-numeric port throws, which prints the stack trace and the usage
			// text.
			final int listenPort = Integer.valueOf(map.get("-listen.port"));
			// Boolean.valueOf(null) is false, so an omitted ssl flag means plain sockets.
			final boolean isListenSsl = Boolean.valueOf(map.get("-listen.ssl"));
			final String addrStr = map.get("-listen.address");
			final InetAddress listenAddress;
			// No address or "*" leaves listenAddress null, and the acceptor then binds with only
			// the port.
			if (addrStr == null || addrStr.trim().equals("*")) {
				listenAddress = null;
			} else {
				listenAddress = InetAddress.getByName(addrStr);
			}
			
			final int tunnelPort = Integer.valueOf(map.get("-tunnel.port"));
			final boolean isTunnelSsl = Boolean.valueOf(map.get("-tunnel.ssl"));
			final String tunnelAddress = map.get("-tunnel.address");
			
			ServerSocketFactory ssf = null;
			ServerSocketConfig ssc = Globals.CONFIG.getTcpTunnelServerSocketConfig();
			// The listen side takes the SSL or default server factory, then wraps it with the
			// configured server socket settings.
			if (isListenSsl) ssf = Globals.CONFIG.getSslManager().getSSLServerSocketFactory();
			else ssf = ServerSocketFactory.getDefault();
			ssf = new ServerSocketConfigSocketFactory(ssf, ssc);
		
			SocketConfig sc = Globals.CONFIG.getTcpTunnelSocketConfig();
			SocketFactory sf = null;
			// The endpoint side gets the same choice and wrapping, using the tunnel socket
			// settings.
			if (isTunnelSsl) sf = Globals.CONFIG.getSslManager().getSSLSocketFactory();
			else sf = SocketFactory.getDefault();
			sf = new SocketConfigSocketFactory(sf, sc);
		
			TcpTunnelConfig config = new TcpTunnelConfig(listenPort, tunnelAddress, tunnelPort);
			TunnelFactory tf = new TcpTunnelFactory(config);
			TunnelServer tunnelServer = new TunnelServer(listenAddress, listenPort, tf, ssf, sf);
			tunnelServer.start();
		} catch (Exception e) {
			e.printStackTrace();
			printUsageMessage();
		}
	}
	
	private static void printUsageMessage() {
		String message = "\n\nusage: startTunnel.bat -listen.port=7000 -listen.ssl=true -listen.address=*";
		message+="\n-tunnel.address=hostname -tunnel.port=7001 -tunnel.ssl=false";
		System.out.println(message);
	}
	
	

	
	
	private final int listenPort;
	private SocketConnectAcceptor socketConnectAcceptor;
	private final TunnelFactory tunnelFactory;
	private final List<TunnelServerListener> listeners;
	/**
	 * Synchronized list: dispatchers add tunnels and their adapters remove them, possibly on other
	 * threads.
	 */
	private final List<Tunnel> activeTunnels;  // just for shutdown ...
	/**
	 * One thread, so tunnel creation runs one connection at a time in accept order.
	 */
	private final ExecutorService socketExecutor;
	private final ServerSocketFactory serverSocketFactory;
	private final SocketFactory socketFactory;
	private final InetAddress listenAddress;
	
	
	public TunnelServer(final InetAddress listenAddress, final int listenPort, final TunnelFactory tunnelFactory, 
			final ServerSocketFactory serverSocketFactory, final SocketFactory socketFactory) {
		this.listenPort = listenPort;
		this.listenAddress = listenAddress;
		this.tunnelFactory = tunnelFactory;
		this.socketExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) { return new Thread(r, "TCP Tunnel: Socket Connect Handler for " + tunnelFactory); }
		});
		this.listeners = new CopyOnWriteArrayList<>();
		this.activeTunnels = Collections.synchronizedList(new ArrayList<Tunnel>());
		this.serverSocketFactory = serverSocketFactory;
		this.socketFactory = socketFactory;
	}
	
	@Override
	public String toString() {
		return "TunnelServer @ " + (listenAddress == null ? "*" : listenAddress) + ":" + listenPort + "  :  " + tunnelFactory;
	}
	
	/**
	 * Throws while an acceptor is set; the accept loop runs on its own thread, so this returns at
	 * once.
	 */
	public synchronized void start() throws IllegalStateException {
		if (socketConnectAcceptor != null) throw new IllegalStateException("Tunnel already started.");
		System.out.println("Starting TunnelServer...");
		System.out.println(this.toString());
		socketConnectAcceptor = new SocketConnectAcceptor(this);
		new Thread(socketConnectAcceptor, "TCP Tunnel: Socket Connect Listener @ Port " + listenPort).start();
	}
	
	/**
	 * Runs on socketExecutor for each accepted socket; an IOException from the factory goes to
	 * handleException.
	 */
	private class SocketDispatcher implements Runnable {
		private final Socket socket;
		SocketDispatcher(final Socket socket) {
			this.socket = socket;
		}
		public void run() {
			try {
				final Tunnel tunnel = tunnelFactory.getTunnel(socket, socketFactory);
				activeTunnels.add(tunnel);
				// Drops the tunnel from activeTunnels on either way it can finish, and detaches
				// itself.
				tunnel.addListener(new TunnelListenerAdapter() {
					public void tunnelEnded(Tunnel tunnel) {
						activeTunnels.remove(tunnel);
						tunnel.removeListener(this);
					}
					public void tunnelException(Tunnel tunnel, Exception e) {
						activeTunnels.remove(tunnel);
						tunnel.removeListener(this);
					}
				});
				notifyTunnelCreated(tunnel);
				
				StringBuilder sb = new StringBuilder();
				sb.append("Tunnel Thread: ").append(listenPort).append("  ->  ");
				sb.append(tunnel.getEndpointHostname()).append(':').append(tunnel.getEndpointPort());
				// execute runs on its own thread after a 500 ms pause, so the dispatcher thread
				// can go on to the next queued connection.
				final Thread t = new Thread(sb.toString()) {
					public void run() {
						try { Thread.sleep(500); } 
						catch (final InterruptedException e) { e.printStackTrace(); }
						tunnel.execute();
					}
				};
				t.start();
			}
			catch (final IOException e) { handleException(e); }
		}
	}
	
	int getListenPort() { return this.listenPort; }
	
	/**
	 * True both before start and after shutdown, since the field is null in both states.
	 */
	private boolean isShutdown() {
		return socketConnectAcceptor == null;
	}
	
	/**
	 * Shares the server lock with shutdown, so a socket is either queued before shutdownNow drains
	 * the queue or closed here.
	 */
	synchronized void handleSocketConnect(final Socket socket) {
		if (this.isShutdown()) {
			try { socket.close(); } 
			catch (final IOException e) {}
		} else {
			socketExecutor.execute(new SocketDispatcher(socket));
		}
	}
	
	private synchronized void notifyTunnelCreated(final Tunnel tunnel) {
		for (final TunnelServerListener listener : listeners) {
			listener.tunnelCreated(this, tunnel);
		}
	}
	
	public void addListener(final TunnelServerListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(final TunnelServerListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Reports go out only while running, so errors caused by closing the listener during shutdown
	 * stay silent.
	 */
	void handleException(final IOException ex) {
		if (!this.isShutdown()) {
			for (final TunnelServerListener listener : listeners) {
				listener.tunnelServerException(this, ex);
			}
		}
	}
	
	public synchronized void shutdown() {
		if (socketConnectAcceptor != null) {
			final SocketConnectAcceptor acceptor = socketConnectAcceptor;
			// The field is cleared before the acceptor closes its socket, so the resulting accept
			// failure is seen as a shutdown and not reported. shutdownNow drops connections still
			// waiting for a tunnel, and their sockets are closed.
			socketConnectAcceptor = null;
			acceptor.shutdown();
			// The cast holds because handleSocketConnect is the only code that submits to
			// socketExecutor.
			for (final Runnable pending : socketExecutor.shutdownNow()) {
				try { ((SocketDispatcher) pending).socket.close(); }
				catch (final IOException e) {}
			}
			// Iterating a synchronized list requires holding its lock, which keeps adapters from
			// removing tunnels during the loop.
			synchronized (activeTunnels) {
				for (final Tunnel tunnel : activeTunnels) {
					tunnel.shutdown();
				}
			}
		}
	}

	/**
	 * Read by SocketConnectAcceptor when it creates and binds its server socket.
	 */
	ServerSocketFactory getServerSocketFactory() { return this.serverSocketFactory; }
	SocketFactory getSocketFactory() { return this.socketFactory; }
	InetAddress getListenAddress() { return this.listenAddress; }
	
}
