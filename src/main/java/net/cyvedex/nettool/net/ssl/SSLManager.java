/*
 * Builds and holds a key store, its password and its path, and turns them into SSL server and
 * client socket factories. loadFromProperties reads prefixed properties and falls back to defaults
 * for any that are missing. It then either loads the key store file, or creates it from a bundled
 * certificate and PKCS#8 key and writes it to disk. The protocol and key manager algorithm it
 * reads go into static fields, so they apply to every instance, including ones already made.
 * Server factories pair the key store's key managers with a TrustingX509TrustManager, while client
 * factories don't use the key store at all.
 */
package net.cyvedex.nettool.net.ssl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

import net.cyvedex.nettool.net.ssl.trusting.TrustingSSLSocketFactory;
import net.cyvedex.nettool.net.ssl.trusting.TrustingX509TrustManager;

public class SSLManager {

	private static final String DEFAULT_KEYFACTORY_ALGORITHM = "RSA";
	private static final String DEFAULT_NETTOOL_CERT_ALIAS = "NetTool";
	/**
	 * Both resource names are resolved by getResourceAsStream relative to this class's package.
	 */
	private static final String DEFAULT_NETTOOL_KEY_FILENAME = "nettool-key.der";
	private static final String DEFAULT_NETTOOL_CERT_FILENAME = "nettool-cert.pem";

	/**
	 * Each property name is appended to the caller's prefix, so the prefix "server." reads
	 * "server.ssl.keystore.path".
	 */
	public static final String PROPERTY_KEYSTORE_PATH = "ssl.keystore.path";
	public static final String PROPERTY_KEYSTORE_TYPE = "ssl.keystore.type";
	public static final String PROPERTY_KEYMANAGER_FACTORY_ALGORITHM = "ssl.keystore.keymanager.factory.algorithm";
	public static final String PROPERTY_SSLCONTEXT_PROTOCOL = "ssl.context.protocol";
	public static final String PROPERTY_KEYSTORE_PASSWORD = "ssl.keystore.password";

	private static final String SYSTEMPROPERTY_USER_DIR = "user.dir";
	private static final String DEFAULT_NETTOOL_KEYSTORE_FILE_NAME = "nettool.keystore";
	private static final String DEFAULT_KEYSTORE_TYPE = "JKS";
	private static final String DEFAULT_KEYSTORE_PASSWORD = "password";
	private static final String DEFAULT_CERT_FACTORY_TYPE = "X.509";

	/**
	 * Static and shared by all instances: each loadFromProperties call with a non-blank value
	 * overwrites it, and the last load wins for every manager.
	 */
	private static String sslContextProtocol = "SSLv3";
	private static String keyManagerFactoryAlgorithm = "SunX509";

	/**
	 * Null here means no server SSL is available.
	 */
	private KeyStore keyStore;
	private char[] keyStorePassword;
	private String keyStorePath;

	/**
	 * keyStorePassword must not be null; it is cloned so that later changes to the caller's array
	 * don't reach the stored copy.
	 */
	public SSLManager(KeyStore keyStore, char[] keyStorePassword, String keyStorePath) {
		this.keyStore = keyStore;
		this.keyStorePassword = keyStorePassword.clone();
		this.keyStorePath = keyStorePath;
	}

	public SSLManager() {
		keyStore = null;
		keyStorePassword = null;
		keyStorePath = null;
	}

	public boolean isServerSslAvailable() {
		return keyStore != null;
	}

	/**
	 * Each property is read in its own try block, so a failure is logged as a warning and loading
	 * goes on with the remaining properties.
	 */
	public static SSLManager loadFromProperties(String propertyPrefix, Properties props) throws IOException, KeyStoreException, NoSuchAlgorithmException,
		CertificateException, InvalidKeySpecException {
		// A null prefix becomes empty, so the bare property names are looked up.
		propertyPrefix = propertyPrefix == null ? "" : propertyPrefix;
		String key = null;
		String value;
		String keyStorePath = null;
		String keyStoreType = null;
		String keyStorePassword = null;
		KeyStore keyStore;
		try {
			key = propertyPrefix + PROPERTY_KEYSTORE_PATH;
			keyStorePath = props.getProperty(key);
		} catch (Exception e) {
			Logger.global.warning("Unable to load property: " + key + "\n" + e);
		}
		try {
			key = propertyPrefix + PROPERTY_SSLCONTEXT_PROTOCOL;
			value = props.getProperty(key);
			// Blank or missing values keep the current static value, which may come from an
			// earlier load rather than the initial default.
			if (value != null && value.trim().length() > 0) {
				sslContextProtocol = value.trim();
			}
		} catch (Exception e) {
			Logger.global.warning("Unable to load property: " + key + "\n" + e);
		}
		try {
			key = propertyPrefix + PROPERTY_KEYMANAGER_FACTORY_ALGORITHM;
			value = props.getProperty(key);
			if (value != null && value.trim().length() > 0) {
				keyManagerFactoryAlgorithm = value.trim();
			}
		} catch (Exception e) {
			Logger.global.warning("Unable to load property: " + key + "\n" + e);
		}
		// A whitespace-only path also counts as missing; with user.dir "/opt/tool" the path
		// becomes "/opt/tool/nettool.keystore".
		if (keyStorePath == null || keyStorePath.trim().length() == 0) {
			keyStorePath = System.getProperty(SYSTEMPROPERTY_USER_DIR) + "/" + DEFAULT_NETTOOL_KEYSTORE_FILE_NAME;
		}
		try {
			key = propertyPrefix + PROPERTY_KEYSTORE_TYPE;
			keyStoreType = props.getProperty(key);
		} catch (Exception e) {
			Logger.global.warning("Unable to load property: " + key + "\n" + e);
			keyStoreType = DEFAULT_KEYSTORE_TYPE;
		}
		// Only null falls back to the default type; an empty string is passed to
		// KeyStore.getInstance as it is.
		if (keyStoreType == null) {
			keyStoreType = DEFAULT_KEYSTORE_TYPE;
		}
		try {
			key = propertyPrefix + PROPERTY_KEYSTORE_PASSWORD;
			keyStorePassword = props.getProperty(key);
		} catch (Exception e) {
			Logger.global.warning("Unable to load property: " + key + "\n" + e);
		}
		// Only a missing password takes the default constant; an empty password is kept.
		if (keyStorePassword == null) {
			keyStorePassword = DEFAULT_KEYSTORE_PASSWORD;
		}

		// load the keystore or create it
		File file = new File(keyStorePath);
		// A missing file causes a new store to be created and written at this path; an existing
		// file must match keyStoreType and open with the password, or load throws.
		if (!file.exists()) {
			keyStore = initDefaultKeyStore(keyStoreType, keyStorePath, keyStorePassword.toCharArray());
		} else {
			keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(new FileInputStream(keyStorePath), keyStorePassword.toCharArray());
		}

		return new SSLManager(keyStore, keyStorePassword.toCharArray(), keyStorePath);
	}

	/**
	 * Starts from an empty store, adds the bundled certificate and private key under one alias,
	 * saves the store to keyStorePath and returns it.
	 */
	private static KeyStore initDefaultKeyStore(String keyStoreType, String keyStorePath, char[] keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException,
		CertificateException, IOException, InvalidKeySpecException {
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		// load(null, null) initialises an empty store, which KeyStore requires before any entries
		// can be set.
		ks.load(null, null);
		CertificateFactory cf = CertificateFactory.getInstance(DEFAULT_CERT_FACTORY_TYPE);
		BufferedInputStream bis = new BufferedInputStream(SSLManager.class.getResourceAsStream(DEFAULT_NETTOOL_CERT_FILENAME));
		Certificate cert = null;
		// Parses certificates until the stream is drained; if the resource holds several, only the
		// last one is kept.
		while (bis.available() > 0) {
			cert = cf.generateCertificate(bis);
		}
		bis = new BufferedInputStream(SSLManager.class.getResourceAsStream(DEFAULT_NETTOOL_KEY_FILENAME));
		// The buffer is sized by available() and filled by a single read, then parsed as PKCS#8
		// with the RSA key factory.
		byte[] keySpecBytes = new byte[bis.available()];
		bis.read(keySpecBytes);
		EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keySpecBytes);
		KeyFactory keyFactory = KeyFactory.getInstance(DEFAULT_KEYFACTORY_ALGORITHM);
		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
		ks.setCertificateEntry(DEFAULT_NETTOOL_CERT_ALIAS, cert);
		// This key entry replaces the certificate entry under the same alias. The key is protected
		// with the store password because KeyManagerFactory.init recovers keys with that one
		// password.
		ks.setKeyEntry(DEFAULT_NETTOOL_CERT_ALIAS, privateKey, keyStorePassword, new Certificate[] {cert});
		ks.store(new FileOutputStream(keyStorePath), keyStorePassword);
		return ks;
	}

	/**
	 * Ignores the key store; each call returns a new factory whose SSL context is built on its
	 * first use.
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		return new TrustingSSLSocketFactory();
	}

	/**
	 * Builds a fresh SSLContext on each call, so the current static protocol and algorithm apply;
	 * a null SecureRandom leaves randomness to the provider default.
	 */
	public SSLServerSocketFactory getSSLServerSocketFactory() throws Exception {
		SSLContext sslContext = SSLContext.getInstance(sslContextProtocol);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		factory.init(keyStore, keyStorePassword.clone());
		KeyManager[] kms = factory.getKeyManagers();
		TrustingX509TrustManager[] tms = new TrustingX509TrustManager[] {
			new TrustingX509TrustManager()
		};
		sslContext.init(kms, tms, null);
		return sslContext.getServerSocketFactory();
	}

	public List<String> getKeyStoreAliases() throws KeyStoreException {
		return Collections.list(keyStore.aliases());
	}

	/**
	 * Package-private. Arrays.copyOf into an X509KeyManager[] throws ArrayStoreException if any
	 * manager is not an X509KeyManager.
	 */
	X509KeyManager[] getDefaultKeyManagers() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
		KeyManagerFactory factory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		factory.init(keyStore, keyStorePassword);
		KeyManager[] managers = factory.getKeyManagers();
		return Arrays.copyOf(managers, managers.length, X509KeyManager[].class);
	}

	/**
	 * Returns a copy so that callers can't alter the stored password.
	 */
	public char[] getKeyStorePassword() {
		return keyStorePassword.clone();
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}
}
