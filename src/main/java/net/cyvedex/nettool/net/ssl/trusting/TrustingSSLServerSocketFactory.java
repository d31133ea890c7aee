/*
 * Wraps an SSLServerSocketFactory built from a key store, its password and a
 * TrustingX509TrustManager, and delegates every call to it. Each server socket it creates has
 * client authentication turned off. The wrapped factory is built in the constructor and cached; if
 * building fails, the stack trace is printed, impl stays null, and getImpl tries again on the next
 * call. Protocol and algorithm are static, so the setters only affect factories that haven't built
 * their wrapped factory yet.
 */
package net.cyvedex.nettool.net.ssl.trusting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class TrustingSSLServerSocketFactory extends SSLServerSocketFactory {

	private SSLServerSocketFactory impl;
	private SSLContext sslContext;
	private KeyStore keyStore;
	/**
	 * Static and shared by all instances, and independent of SSLManager's fields of the same name.
	 */
	private static String sslContextProtocol = "SSLv3";
	private static String keyManagerFactoryAlgorithm = "SunX509";
	private char[] password;

	public TrustingSSLServerSocketFactory(KeyStore keyStore, char[] password) {
		super();
		this.keyStore = keyStore;
		this.password = password.clone();
		// Built right away so that the static settings in force at construction time are the ones
		// used.
		getImpl();
	}

	private SSLServerSocketFactory getImpl() {
		if (impl == null) {
			try {
				sslContext = SSLContext.getInstance(sslContextProtocol);
				KeyManagerFactory factory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
				factory.init(keyStore, password);
				KeyManager[] kms = factory.getKeyManagers();
				TrustingX509TrustManager[] tms = new TrustingX509TrustManager[] {
					new TrustingX509TrustManager()
				};
				sslContext.init(kms, tms, null);
				impl = sslContext.getServerSocketFactory();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return impl;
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
	public ServerSocket createServerSocket() throws IOException {
		SSLServerSocket ss = (SSLServerSocket) getImpl().createServerSocket();
		// Clients are not required to present a certificate; this also clears any earlier
		// want-client-auth setting.
		ss.setNeedClientAuth(false);
		return ss;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		SSLServerSocket ss = (SSLServerSocket) getImpl().createServerSocket(port);
		ss.setNeedClientAuth(false);
		return ss;
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		SSLServerSocket ss = (SSLServerSocket) getImpl().createServerSocket(port, backlog);
		ss.setNeedClientAuth(false);
		return ss;
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
		SSLServerSocket ss = (SSLServerSocket) getImpl().createServerSocket(port, backlog, ifAddress);
		ss.setNeedClientAuth(false);
		return ss;
	}

	/**
	 * Affects only factories built after this call, because a cached impl is never rebuilt.
	 */
	public static void setKeyManagerFactoryAlgorithm(String keyManagerFactoryAlgorithm) {
		TrustingSSLServerSocketFactory.keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
	}

	public static void setSslContextProtocol(String sslContextProtocol) {
		TrustingSSLServerSocketFactory.sslContextProtocol = sslContextProtocol;
	}
}
