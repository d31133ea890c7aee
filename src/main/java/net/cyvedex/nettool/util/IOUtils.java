package net.cyvedex.nettool.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		// The stream is closed even when a read fails. The whole content is held in memory.
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end as text in the platform charset, and closes it.
	 */
	public static String readFromStream(InputStream in) throws IOException {
		// The same bytes can give different text on a machine with another default charset.
		return new String(readFully(in));
	}
}
