/*
 * Forwards one accepted origin connection to a configured endpoint over TCP. execute opens the
 * endpoint socket and builds two Relays, one per direction, each with a RelayListenerImpl that
 * passes its events to a single-thread listenerExecutor. On that thread checkTunnelStarted fires
 * tunnelStarted once both relays run, data events become origin or endpoint callbacks, and
 * checkTunnelCompleted fires tunnelEnded after the second relay ends and then stops the executor.
 * The relay fields, timestamps and startNotified are shared by execute, the event thread and
 * callers of isRunning and shutdown.
 */
package net.cyvedex.nettool.net.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.SocketFactory;

public class GenericTcpTunnel implements Tunnel {
	
	private final TunnelConfig tunnelConfig;
	private final Socket originSocket;
	private final List<TunnelListener> listeners;
	/**
	 * Both stay null until execute builds them, which is why isRunning and shutdown check for
	 * null.
	 */
	private Relay originToEndpointRelay;
	private Relay endpointToOriginRelay;
	/**
	 * The value -1 means unset; checkTunnelCompleted also reads endTimestamp == -1 as "no relay
	 * has ended yet".
	 */
	private long startTimestamp = -1, endTimestamp = -1;
	/** Set once listeners have heard tunnelStarted, since both relay starts may find both running. */
	private boolean startNotified;
	private final ExecutorService listenerExecutor;
	private final SocketFactory socketFactory;
	
	/**
	 * Only stores its arguments; no endpoint connection exists until execute runs.
	 */
	public GenericTcpTunnel(final TunnelConfig config, final Socket originSocket, final SocketFactory socketFactory) {
		this.tunnelConfig = config;
		this.socketFactory = socketFactory;
		this.originSocket = originSocket;
		this.listeners = new CopyOnWriteArrayList<>();
		this.listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {  // need to guarantee event order ... dispatch all events with single thread!
			public Thread newThread(Runnable r) { return new Thread(r, "TCP Tunnel: Listener Event Dispatcher : " + config); }
		});
	}
	
	/**
	 * Turns relay callbacks into tasks on listenerExecutor, so tunnel listeners hear events in the
	 * order relays report them; subclasses choose which data callback a chunk maps to.
	 */
	private abstract class RelayListenerImpl implements RelayListener {

		@Override
		public void relayStarted(final Relay relay, final long timestamp) {
			final Runnable r = new Runnable() {
				public void run() { checkTunnelStarted(timestamp); }
			};
			listenerExecutor.execute(r);
		}

		@Override
		public void relayDataReceived(final Relay relay, final byte[] data) {
			final Runnable r = new Runnable() {
				public void run() {
					// Each listener gets the same array that the relay reported.
					for (final TunnelListener listener : listeners) {
						notifyDataReceived(listener, data);
					}
				}
			};
			listenerExecutor.execute(r);
		}
		
		protected abstract void notifyDataReceived(TunnelListener listener, byte[] data);
		
		@Override
		public void relayEnded(final Relay relay, final long timestamp) {
			final Runnable r = new Runnable() {
				public void run() {
					checkTunnelCompleted(timestamp);
				}
			};
			listenerExecutor.execute(r);
		}
		
	}
	
	/**
	 * execute reads the origin side only through these two methods, so a subclass can put other
	 * streams in place of the raw socket streams.
	 */
	protected InputStream getOriginInputStream() throws IOException {
		return this.originSocket.getInputStream();
	}
	
	protected OutputStream getOriginOutputStream() throws IOException {
		return this.originSocket.getOutputStream();
	}
	
	@Override
	public void execute() {
		// Connects to the endpoint, then wires origin input to endpoint output and endpoint input
		// to origin output, and starts both relays.
		try {
			// Provisional value; checkTunnelStarted replaces it with a relay's start timestamp.
			startTimestamp = System.currentTimeMillis();
			final Socket endpointSocket = socketFactory.createSocket();
			try {
				endpointSocket.connect(new InetSocketAddress(tunnelConfig.getHost(), tunnelConfig.getTunnelPort()));
			} catch (IOException e) {
				// Closes the unconnected socket before the outer catch handles the failure.
				endpointSocket.close();
				throw e;
			}
			
			final RelayListener originToEndpointListener = new RelayListenerImpl() {
				protected void notifyDataReceived(final TunnelListener listener, final byte[] data) {
					listener.tunnelOriginDataReceived(GenericTcpTunnel.this, data);
				}
			};
			
			StringBuilder sb = new StringBuilder();
			sb.append("Relay [FORWARD]:  ");
			// With listen port 7000 and endpoint host:7001 the label reads "Relay [FORWARD]:  7000
			// ->  host:7001".
			sb.append(getListenPort()).append("  ->  ").append(getEndpointHostname()).append(':').append(getEndpointPort());
			originToEndpointRelay = new Relay(sb.toString(), getOriginInputStream(), 
					endpointSocket.getOutputStream(), originToEndpointListener);
			
			// Relay & RelayListenerImpl for traffic coming back from tunnel to client
			final RelayListener endpointToOriginRelayListener = new RelayListenerImpl() {
				protected void notifyDataReceived(final TunnelListener listener, final byte[] data) {
					listener.tunnelEndpointDataReceived(GenericTcpTunnel.this, data);
				}
			};
			sb = new StringBuilder();
			sb.append("Relay [REVERSE]:  ");
			sb.append(getListenPort()).append("  <-  ").append(getEndpointHostname()).append(':').append(getEndpointPort());
			endpointToOriginRelay = new Relay(sb.toString(), 
					endpointSocket.getInputStream(), getOriginOutputStream(), endpointToOriginRelayListener);
			
			originToEndpointRelay.start();
			endpointToOriginRelay.start();
			
		} catch (IOException e) {
			// On this failure path listeners get tunnelException on the calling thread, not on
			// listenerExecutor.
			e.printStackTrace();
			endTimestamp = System.currentTimeMillis();
			this.shutdown();
			for (TunnelListener listener : listeners) {
				listener.tunnelException(this, e);
			}
		}
	}
	
	/**
	 * Runs once per relay start. Listeners are told once, when both relays report running.
	 */
	private synchronized void checkTunnelStarted(final long timestamp) {
		// Example: if the forward start event is processed while only the forward relay runs,
		// nothing happens; the reverse event at 1002 finds both running and sets startTimestamp to
		// 1002. startNotified keeps a later event from firing again.
		if (!startNotified && originToEndpointRelay.isRunning() && endpointToOriginRelay.isRunning()) {
			startNotified = true;
			startTimestamp = timestamp;
			// Both relays started!  Notify listeners that tunnel started
			for (TunnelListener listener : listeners) {
				listener.tunnelStarted(GenericTcpTunnel.this);
			}
		}
	}
	
	/**
	 * Example: relays end at 5000 and 5003; the first call stores 5000, the second stores 5003,
	 * fires tunnelEnded and stops the event thread.
	 */
	private synchronized void checkTunnelCompleted(final long timestamp) {
		if (endTimestamp == -1) endTimestamp = timestamp;  // first relay ended!
		else {
			endTimestamp = timestamp;  // second relay ended!  notify tunnel listeners and shutdown threadpool
			for (TunnelListener listener : listeners) {
				listener.tunnelEnded(GenericTcpTunnel.this);
			}
			listenerExecutor.shutdown();
		}
	}
	
	/**
	 * Listeners sit in a copy-on-write list, so adding or removing during a dispatch loop leaves
	 * that loop's snapshot unchanged.
	 */
	public void addListener(final TunnelListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(final TunnelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public int getListenPort() {
		return tunnelConfig.getListenPort();
	}
	@Override
	public String getEndpointHostname() {
		return tunnelConfig.getHost();
	}
	@Override
	public int getEndpointPort() {
		return tunnelConfig.getTunnelPort();
	}
	@Override
	public long getEndTimestamp() {
		return this.endTimestamp;
	}
	@Override
	public long getStartTimestamp() {
		return this.startTimestamp;
	}
	@Override
	public synchronized boolean isRunning() {
		// False before execute has built both relays; afterwards true while either direction still
		// runs.
		if (originToEndpointRelay == null || endpointToOriginRelay == null) {
			return false;
		}
		else {
			return originToEndpointRelay.isRunning() || endpointToOriginRelay.isRunning();
		}
	}
	
	@Override
	public void shutdown() {
		// Works before, during or after execute; a null relay is skipped, and a failure to close
		// the origin socket is ignored.
		if (originToEndpointRelay != null) originToEndpointRelay.shutdown();
		if (endpointToOriginRelay != null) endpointToOriginRelay.shutdown();
		
		try {
			originSocket.close();
		} catch (IOException e) {}
	}
	
	protected Socket getOriginSocket() {
		return this.originSocket;
	}
	
	protected TunnelConfig getTunnelConfig() {
		return this.tunnelConfig;
	}
	
}
