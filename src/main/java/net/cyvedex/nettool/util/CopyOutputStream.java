/*
 * Copies every byte written to a wrapped stream into an in-memory buffer, so what was sent can
 * later be read back with getBytes or counted with size; flush and close go to the wrapped stream
 * first, then to the buffer.
 */
package net.cyvedex.nettool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes all data to a delegate OutputStream and keeps a copy in memory.
 */
public class CopyOutputStream extends OutputStream {

	private final OutputStream decoratee;
	private final ByteArrayOutputStream buff;

	public CopyOutputStream(OutputStream decoratee) {
		this.decoratee = decoratee;
		this.buff = new ByteArrayOutputStream();
	}
	
	public byte[] getBytes() {
		return buff.toByteArray();
	}

	/**
	 * The number of bytes written so far.
	 */
	public int size() {
		return buff.size();
	}

	@Override
	public void close() throws IOException {
		decoratee.close();
		buff.close();
	}

	@Override
	public void flush() throws IOException {
		decoratee.flush();
		buff.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The wrapped stream is written first, so a write it rejects with an exception never
		// reaches the copy.
		decoratee.write(b, off, len);
		buff.write(b, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		decoratee.write(b);
		buff.write(b);
	}
	
	@Override
	public void write(int b) throws IOException {
		decoratee.write(b);
		buff.write(b);
	}
}
