package net.cyvedex.nettool.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.SwingUtilities;

/**
 * Hands everything written, in order, to a delegate on the Swing event thread. Writes come from
 * network threads and never wait for the event thread; each chunk is copied first.
 */
public class SwingOutputStream extends OutputStream {

	private final OutputStream delegate;

	public SwingOutputStream(OutputStream delegate) {
		this.delegate = delegate;
	}

	@Override
	public void write(int b) {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		// Copied because the caller may reuse b before the event thread runs the write.
		final byte[] chunk = new byte[len];
		System.arraycopy(b, off, chunk, 0, len);
		// invokeLater runs tasks in the order given, so writes, flush and close reach the delegate
		// in call order.
		later(new Task() {
			public void run() throws IOException { delegate.write(chunk, 0, chunk.length); }
		});
	}

	@Override
	public void flush() {
		later(new Task() {
			public void run() throws IOException { delegate.flush(); }
		});
	}

	@Override
	public void close() {
		later(new Task() {
			public void run() throws IOException { delegate.close(); }
		});
	}

	private interface Task {
		void run() throws IOException;
	}

	private void later(final Task task) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (IOException e) {
					// A failure is only printed; the writer never hears of it.
					e.printStackTrace();
				}
			}
		});
	}
}
