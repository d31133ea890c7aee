/*
 * Layers settings read from the settings file over defaults loaded from a bundled resource, all in
 * one Properties object that every getter reads on each call, so a setter's value shows at once.
 * Getters parse the stored text on demand, and a key missing from both layers makes the numeric
 * and rectangle getters throw. The socket configs, the server socket config and the SSL manager
 * are built from these same properties on first request and then cached under the instance lock.
 * dispose saves only the keys held in the top layer.
 */
package net.cyvedex.nettool;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModelExporter;
import net.cyvedex.nettool.net.ServerSocketConfig;
import net.cyvedex.nettool.net.SocketConfig;
import net.cyvedex.nettool.net.ssl.SSLManager;

/**
 * The program's settings: the settings file in the working directory, when there is one, over
 * the built-in defaults beside this class. dispose() writes them back to the settings file.
 */
public class NetToolConfig {

	/**
	 * A relative name, so the resource is looked up beside this class in its package.
	 */
	private static final String DEFAULTS_RESOURCE = "nettool-defaults.properties";
	public static final String SETTINGS_FILE_NAME = "nettool.properties";

	private static final String HTTPCLIENT_PREFIX = "httpclient.";
	private static final String TCPTUNNEL_PREFIX = "tcptunnel.";
	/**
	 * History lists are stored as one value joined by this separator; Properties.store escapes the
	 * newline, so the value survives a save and reload.
	 */
	private static final String HISTORY_SEPARATOR = "\n";

	/**
	 * Top layer holds the file's keys and anything set since; lookups of other keys fall through
	 * to the defaults layer.
	 */
	private final Properties props;
	private final File settingsFile;
	/**
	 * The next four fields stay null until their getter first builds them.
	 */
	private SocketConfig httpClientSocketConfig;
	private SocketConfig tcpTunnelSocketConfig;
	private ServerSocketConfig tcpTunnelServerSocketConfig;
	private SSLManager sslManager;

	NetToolConfig() {
		// user.dir is the directory the program was started from.
		this(new File(System.getProperty("user.dir"), SETTINGS_FILE_NAME));
	}

	NetToolConfig(File settingsFile) {
		this.settingsFile = settingsFile;
		final Properties defaults = new Properties();
		// Failing to read the defaults is fatal, since most getters expect their keys to be
		// present.
		try (InputStream in = NetToolConfig.class.getResourceAsStream(DEFAULTS_RESOURCE)) {
			defaults.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load the default settings", e);
		}
		// Passing defaults to the constructor is what makes getProperty fall back to them for keys
		// the file lacks.
		props = new Properties(defaults);
		// Without a file, only the defaults apply; an unreadable file is logged and the program
		// carries on.
		if (settingsFile.isFile()) {
			try (InputStream in = new FileInputStream(settingsFile)) {
				props.load(in);
			} catch (IOException e) {
				Globals.LOGGER.warning("Unable to read settings file: " + settingsFile + "\n" + e);
			}
		}
	}

	/**
	 * Writes the settings back to the settings file; called last at shutdown.
	 */
	public void dispose() {
		try (OutputStream out = new FileOutputStream(settingsFile)) {
			// store writes only the top layer, so a key never set or read from the file keeps
			// following the defaults resource.
			props.store(out, null);
		} catch (IOException e) {
			Globals.LOGGER.warning("Unable to write settings file: " + settingsFile + "\n" + e);
		}
	}

	private int getInt(String key) {
		// The key must exist in one layer: a missing key or a non-numeric value throws.
		return Integer.parseInt(props.getProperty(key).trim());
	}

	private boolean getBoolean(String key) {
		// Only "true", in any case, gives true; a missing key or any other text gives false.
		return Boolean.parseBoolean(props.getProperty(key));
	}

	private void set(String key, Object value) {
		// Stores the value's toString text, which the typed getters parse back.
		props.setProperty(key, String.valueOf(value));
	}

	private Rectangle getRectangle(String key) {
		// Expects "x,y,width,height": "10,20,640,480" gives Rectangle(10, 20, 640, 480); fewer
		// than four parts throws.
		final String[] v = props.getProperty(key).split(",");
		return new Rectangle(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
				Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()));
	}

	private List<String> getList(String key) {
		final String value = props.getProperty(key, "");
		// A fresh ArrayList each call, so callers can change it without touching the settings. An
		// empty value reads back as an empty list; split drops trailing empty entries, so ["a",
		// ""] saved as "a\n" reads back as ["a"].
		return value.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split(HISTORY_SEPARATOR)));
	}

	private void setList(String key, List<String> values) {
		props.setProperty(key, String.join(HISTORY_SEPARATOR, values));
	}

	public String getWindowTitle() {
		return props.getProperty("window.title");
	}

	public Rectangle getWindowBounds() {
		// Falls back to the default bounds only when no layer has window.bounds.
		return props.getProperty("window.bounds") == null ? getDefaultWindowBounds() : getRectangle("window.bounds");
	}

	public void setWindowBounds(Rectangle r) {
		props.setProperty("window.bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
	}

	public Rectangle getDefaultWindowBounds() {
		return getRectangle("window.bounds.default");
	}

	public String getLookAndFeelClassName() {
		return props.getProperty("lookAndFeel.className", getDefaultLookAndFeelClassName());
	}

	public void setLookAndFeelClassName(String className) {
		props.setProperty("lookAndFeel.className", className);
	}

	public String getDefaultLookAndFeelClassName() {
		return props.getProperty("lookAndFeel.className.default");
	}

	public int getTabTitleMaxStringDisplayLength() {
		return getInt("tabTitle.maxLength");
	}

	public long getMemoryWidgetUpdateIntervalMs() {
		return Long.parseLong(props.getProperty("memoryWidget.updateIntervalMs").trim());
	}

	/**
	 * May be null; set from background threads too.
	 */
	public File getLastDirectoryLocation() {
		final String path = props.getProperty("lastDirectory");
		return path == null ? null : new File(path);
	}

	public void setLastDirectoryLocation(File dir) {
		// Removed rather than set, because Properties rejects null values; an absent key reads
		// back as null.
		if (dir == null) props.remove("lastDirectory");
		else props.setProperty("lastDirectory", dir.getPath());
	}

	public List<String> getHttpClientAddressHistoryUrls() {
		return getList("httpclient.address.history");
	}

	public void setHttpClientAddressHistoryUrls(List<String> urls) {
		setList("httpclient.address.history", urls);
	}

	public List<String> getTcpTunnelHostnameHistory() {
		return getList("tcptunnel.hostname.history");
	}

	public void setTcpTunnelHostnameHistory(List<String> hostnames) {
		setList("tcptunnel.hostname.history", hostnames);
	}

	public int getAddressHistoryWidgetMaxSize() {
		return getInt("history.maxSize");
	}

	public String getDefaultHttpMethod() {
		return props.getProperty("httpclient.method");
	}

	public void setDefaultHttpMethod(String method) {
		props.setProperty("httpclient.method", method);
	}

	public HttpTxModelExporter.ExportType getHttpClientExportType() {
		// Unknown names throw IllegalArgumentException from valueOf.
		return HttpTxModelExporter.ExportType.valueOf(props.getProperty("httpclient.export.type").trim());
	}

	public void setHttpClientExportType(HttpTxModelExporter.ExportType type) {
		set("httpclient.export.type", type);
	}

	public boolean isCookiesEnabled() {
		return getBoolean("httpclient.cookies.enabled");
	}

	public int getMaxRedirectsToFollow() {
		return getInt("httpclient.redirects.max");
	}

	public int getTxTableMaxRows() {
		return getInt("txTable.maxRows");
	}

	public int getTcpTunnelListenPort() {
		return getInt("tcptunnel.listen.port");
	}

	public void setTcpTunnelListenPort(int port) {
		set("tcptunnel.listen.port", port);
	}

	public boolean isTcpTunnelListenPortSslEnabled() {
		return getBoolean("tcptunnel.listen.ssl");
	}

	public void setTcpTunnelListenPortSslEnabled(boolean enabled) {
		set("tcptunnel.listen.ssl", enabled);
	}

	public int getTcpTunnelEndpointPort() {
		return getInt("tcptunnel.endpoint.port");
	}

	public void setTcpTunnelEndpointPort(int port) {
		set("tcptunnel.endpoint.port", port);
	}

	public boolean isTcpTunnelEndpointPortSslEnabled() {
		return getBoolean("tcptunnel.endpoint.ssl");
	}

	public void setTcpTunnelEndpointPortSslEnabled(boolean enabled) {
		set("tcptunnel.endpoint.ssl", enabled);
	}

	public int getTcpTunnelMaxBytes() {
		return getInt("tcptunnel.maxBytes");
	}

	public synchronized SocketConfig getHttpClientSocketConfig() {
		// Synchronized so two first calls on different threads still build a single object, which
		// every later call returns.
		if (httpClientSocketConfig == null) httpClientSocketConfig = SocketConfig.loadFromProperties(HTTPCLIENT_PREFIX, props);
		return httpClientSocketConfig;
	}

	public synchronized SocketConfig getTcpTunnelSocketConfig() {
		// The tunnel's client and server socket configs read their keys under the same prefix.
		if (tcpTunnelSocketConfig == null) tcpTunnelSocketConfig = SocketConfig.loadFromProperties(TCPTUNNEL_PREFIX, props);
		return tcpTunnelSocketConfig;
	}

	public synchronized ServerSocketConfig getTcpTunnelServerSocketConfig() {
		if (tcpTunnelServerSocketConfig == null) tcpTunnelServerSocketConfig = ServerSocketConfig.loadFromProperties(TCPTUNNEL_PREFIX, props);
		return tcpTunnelServerSocketConfig;
	}

	/**
	 * Made on first use; creates the key store in the working directory when there is none.
	 */
	public synchronized SSLManager getSslManager() {
		if (sslManager == null) {
			try {
				// On failure the field stays null, so the next call tries again.
				sslManager = SSLManager.loadFromProperties(null, props);
			} catch (Exception e) {
				throw new IllegalStateException("Unable to set up SSL", e);
			}
		}
		return sslManager;
	}
}
