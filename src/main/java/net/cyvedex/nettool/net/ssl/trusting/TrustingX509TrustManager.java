/*
 * Each check method has an empty body, so no chain is rejected, for either client or server, with
 * or without a socket or engine.
 */
package net.cyvedex.nettool.net.ssl.trusting;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Trusts every certificate, so the tool can talk to any SSL peer, self-signed ones included.
 */
public class TrustingX509TrustManager extends X509ExtendedTrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
	}

	/**
	 * An empty array rather than null, so callers that iterate it see no issuers.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
