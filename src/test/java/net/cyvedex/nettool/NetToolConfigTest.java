/*
 * Checks that settings written through the setters and saved with dispose read back equal from a
 * fresh instance over the same file, and that without a file the reads match the defaults. Each
 * test works in a temporary folder, so the working directory's settings file is left alone.
 */
package net.cyvedex.nettool;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.cyvedex.nettool.httpmodel.tx.HttpTxModelExporter.ExportType;

public class NetToolConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void settingsSurviveASaveAndReload() throws Exception {
		final File file = new File(folder.getRoot(), NetToolConfig.SETTINGS_FILE_NAME);
		final NetToolConfig config = new NetToolConfig(file);
		config.setWindowBounds(new Rectangle(10, 20, 640, 480));
		config.setLookAndFeelClassName("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		config.setLastDirectoryLocation(folder.getRoot());
		// The comma in the first URL shows entries split only on the newline separator, not on
		// commas as the bounds do.
		config.setHttpClientAddressHistoryUrls(Arrays.asList("http://a.example/x?y=1,2", "http://b.example/"));
		// An empty list is stored as an empty string and must read back as an empty list, not one
		// holding an empty string.
		config.setTcpTunnelHostnameHistory(Arrays.asList());
		config.setHttpClientExportType(ExportType.responseAsBytes);
		config.setTcpTunnelListenPort(7123);
		config.setTcpTunnelEndpointPortSslEnabled(true);
		config.dispose();

		// A new instance loads only what dispose wrote plus the defaults.
		final NetToolConfig reloaded = new NetToolConfig(file);
		assertEquals(new Rectangle(10, 20, 640, 480), reloaded.getWindowBounds());
		assertEquals("javax.swing.plaf.nimbus.NimbusLookAndFeel", reloaded.getLookAndFeelClassName());
		assertEquals(folder.getRoot(), reloaded.getLastDirectoryLocation());
		assertEquals(Arrays.asList("http://a.example/x?y=1,2", "http://b.example/"), reloaded.getHttpClientAddressHistoryUrls());
		assertEquals(Arrays.asList(), reloaded.getTcpTunnelHostnameHistory());
		assertEquals(ExportType.responseAsBytes, reloaded.getHttpClientExportType());
		assertEquals(7123, reloaded.getTcpTunnelListenPort());
		assertEquals(true, reloaded.isTcpTunnelEndpointPortSslEnabled());
	}

	@Test
	public void withoutASettingsFileTheDefaultsApply() {
		// No file by this name exists in the fresh folder, so only the bundled defaults load.
		final NetToolConfig config = new NetToolConfig(new File(folder.getRoot(), "none.properties"));
		assertEquals(config.getDefaultWindowBounds(), config.getWindowBounds());
		assertEquals(config.getDefaultLookAndFeelClassName(), config.getLookAndFeelClassName());
		assertEquals(null, config.getLastDirectoryLocation());
	}
}
