/*
 * Base for Robolectric tests. Before each test it starts an AdNetworkServer over a fresh temporary
 * folder and builds a plain Activity through setup; after each test it stops the server. Tests
 * write the answers with store and read the collected reports with report. The host/path constants
 * name the directories store writes into.
 */
package com.jalreza;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adnetwork.AdNetworkServer;

/** An activity and the stand-in ad network, serving what a test stores. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdNetworkTest {

	public static final String SETTINGS = "api.banner-network.example/sc";
	public static final String AD_SERVER = "dist.ad-stir.com/ad";
	public static final String ADPAPRI = "dist.adp.ad-stir.com/ad";
	public static final String BYPASS_CLICK = "dist.bpc.ad-stir.com/ad";
	public static final String ICON = "dist.bpc.banner-network.example/adi2";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	protected AdNetworkServer server;
	protected Activity activity;

	@Before
	public void startServer() throws IOException {
		// The server serves files under the rule's folder, so answers stored during the test are
		// visible to it, and each test starts empty.
		server = new AdNetworkServer(data.getRoot());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stores what the stand-in answers at host/path for the key. */
	protected void store(String hostPath, String key, String body) throws IOException {
		// Example: store(SETTINGS, "SHOW_1", body) writes the folder's SETTINGS path plus /SHOW_1;
		// keys in these tests are appId_spot, and for icons appId_spot_slot.
		File file = new File(data.getRoot(), hostPath + "/" + key);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	/** The first report the stand-in received for the app id. */
	protected Map<String, String> report(String appId) {
		// findFirst().get() throws NoSuchElementException when no report has that app id, so
		// callers await the report first.
		return server.reports.stream().filter(r -> appId.equals(r.get("app_id"))).findFirst().get();
	}
}
