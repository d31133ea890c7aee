package net.cyvedex.nettool.net.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream to another on its own thread, one direction of a tunnel. The listener hears
 * of the start, of each chunk read (as its own copy) and, once, of the end.
 */
public class Relay implements Runnable {

	private final String name;
	private final InputStream in;
	private final OutputStream out;
	private final RelayListener listener;
	/**
	 * Written on the relay's own thread and volatile, so isRunning sees it from other threads.
	 */
	private volatile boolean running;

	public Relay(final String name, final InputStream in, final OutputStream out, final RelayListener listener) {
		this.name = name;
		this.in = in;
		this.out = out;
		this.listener = listener;
	}

	public void start() {
		new Thread(this, name).start();
	}

	public void run() {
		running = true;
		listener.relayStarted(this, System.currentTimeMillis());
		// The buffer is reused. Each chunk is copied so listeners can keep it after the next read
		// overwrites the buffer.
		final byte[] buffer = new byte[8192];
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				final byte[] data = new byte[count];
				System.arraycopy(buffer, 0, data, 0, count);
				// The listener hears of the data before the write, so it is reported even when the
				// write fails.
				listener.relayDataReceived(this, data);
				out.write(data);
				out.flush();
			}
		} catch (final IOException e) {
			// a closed socket on either side ends the relay like the end of the stream
		}
		// Runs after a normal end of stream too, so the other direction is closed either way.
		shutdown();
		// Cleared before relayEnded, so the listener sees the relay as stopped.
		running = false;
		listener.relayEnded(this, System.currentTimeMillis());
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Closes both streams, which unblocks a pending read; closing a socket's stream closes the
	 * socket, which ends the other direction too.
	 */
	public void shutdown() {
		try { in.close(); }
		catch (final IOException e) {}
		try { out.close(); }
		catch (final IOException e) {}
	}

	@Override
	public String toString() {
		return name;
	}
}
