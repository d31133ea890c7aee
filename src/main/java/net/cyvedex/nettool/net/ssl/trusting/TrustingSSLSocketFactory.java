/*
 * Client-side SSLSocketFactory that delegates every call to a factory from a "TLS" SSLContext,
 * whose only trust manager is a TrustingX509TrustManager. The context is built lazily on the first
 * call and cached. If building fails, the stack trace is printed, impl stays null, and the next
 * call tries again.
 */
package net.cyvedex.nettool.net.ssl.trusting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class TrustingSSLSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext;
	private SSLSocketFactory impl;

	private SSLSocketFactory getImpl() {
		if (impl == null) {
			try {
				sslContext = SSLContext.getInstance("TLS");
				TrustingX509TrustManager[] tms = new TrustingX509TrustManager[] {
					new TrustingX509TrustManager()
				};
				// Null key managers and a null SecureRandom leave both to the installed provider's
				// defaults.
				sslContext.init(null, tms, null);
				impl = sslContext.getSocketFactory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return impl;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getImpl().createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return getImpl().createSocket(s, host, port, autoClose);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return getImpl().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return getImpl().getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return getImpl().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return getImpl().createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return getImpl().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return getImpl().createSocket(address, port, localAddress, localPort);
	}
}
