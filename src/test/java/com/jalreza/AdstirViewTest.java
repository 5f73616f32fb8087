/*
 * Runs AdstirView end to end. The view fetches the settings for appId_spot, picks a network and
 * lets its adapter show the ad. It falls through to the next network when one fails and stops when
 * every network fails. The impression of the shown network is counted.
 */
package com.jalreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.jalreza.adserver.AdServerView;
import com.jalreza.logic.ViewCounter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdstirViewTest extends AdNetworkTest {

	@Test
	public void showsTheChosenNetworksAdAndCountsIt() throws Exception {
		// Priority 1 wins, so network 7 with an empty param is chosen; its ad comes from AD_SERVER
		// under SHOW_1, the view's own app id and spot.
		store(SETTINGS, "SHOW_1", "{\"data\":["
				+ "{\"id\":\"7\",\"priority\":\"1\",\"param\":{}},"
				+ "{\"id\":\"42\",\"priority\":\"2\",\"param\":{\"media\":\"P\",\"spot\":\"9\"}}]}");
		store(AD_SERVER, "SHOW_1", "{\"tag\":\"<script src=t.js></script>\"}");
		AdstirView view = new AdstirView(activity, "SHOW", 1);
		Host.show(activity, view);
		Host.await(() -> Host.shown(view) != null);

		assertTrue(view.getChildAt(0) instanceof AdServerView);
		// The ad server answer is handed to createAd as an escaped JSON string, with </script>
		// written as <\/script> inside the page's script.
		assertTrue(Host.shown(view).contains("AdstirAdserver.createAd(JSON.parse(\"{\\\"tag\\\":\\\"<script src=t.js><\\/script>\\\"}\\n\"));"));
		// report is read without waiting, so postReport completes its send before returning; the
		// count is under sdk_id 7, the network shown.
		ViewCounter.postReport();
		JSONArray counts = new JSONObject(report("SHOW").get("data")).getJSONArray("data");
		assertEquals("7", counts.getJSONObject(0).getString("sdk_id"));
		assertEquals("1", counts.getJSONObject(0).getString("impression"));
	}

	@Test
	public void failingNetworksFallThroughToTheNext() throws Exception {
		// Network 42's spot "nine" fails with param err, and 44 is requested but has no stored
		// answer, so 7 finally shows the ad.
		store(SETTINGS, "FALL_1", "{\"data\":["
				+ "{\"id\":\"42\",\"priority\":\"1\",\"param\":{\"media\":\"P\",\"spot\":\"nine\"}},"
				+ "{\"id\":\"44\",\"priority\":\"2\",\"param\":{\"media\":\"B\",\"spot\":\"4\"}},"
				+ "{\"id\":\"7\",\"priority\":\"3\",\"param\":{}}]}");
		store(AD_SERVER, "FALL_1", "server ad");
		AdstirView view = new AdstirView(activity, "FALL", 1);
		Host.show(activity, view);
		Host.await(() -> Host.shown(view) != null);

		assertTrue(view.getChildAt(0) instanceof AdServerView);
		// After the fall-through only one network is still active.
		assertEquals(1, view.sdkData.activeNetwork());
		// The failed bypass-click request carries media B as symbol and spot 4 as space_no.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith(BYPASS_CLICK + "/?symbol=B&space_no=4&")));
	}

	@Test
	public void stopsWhenEveryNetworkFails() throws Exception {
		store(SETTINGS, "NONE", "{\"data\":["
				+ "{\"id\":\"42\",\"priority\":\"1\",\"param\":{\"media\":\"P\",\"spot\":\"2\"}},"
				+ "{\"id\":\"7\",\"priority\":\"2\",\"param\":{}}]}");
		// With spot 0 the settings key is just NONE, with no suffix, and the ad server request
		// sends ad_spot_no=0.
		AdstirView view = new AdstirView(activity, "NONE", 0);
		Host.show(activity, view);
		// No ad is shown in this run, so the wait is on the log line the view writes when no
		// network is left.
		Host.await(() -> ShadowLog.getLogsForTag("AdstirView").stream().anyMatch(l -> l.msg.equals("active ads is nothing.")));

		assertEquals(0, view.getChildCount());
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith(ADPAPRI + "/?symbol=P&space_no=2&")));
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith(AD_SERVER + "?enc=utf8&app_id=NONE&ad_spot_no=0&")));
	}

	@Test
	public void viewFromALayoutFetchesWithItsAttributes() throws Exception {
		// Network 27 has only a weight, so it is chosen; its ad comes from AD_SERVER under
		// LAYOUT_2, the app id and spot set by the layout's attributes.
		store(SETTINGS, "LAYOUT_2", "{\"data\":[{\"id\":\"27\",\"weight\":\"1\",\"param\":{}}]}");
		store(AD_SERVER, "LAYOUT_2", "rtb ad");
		ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.ads, null);
		AdstirView view = (AdstirView) layout.getChildAt(0);
		// A view with a parent cannot become another window's content, so it is detached from the
		// inflated layout first.
		layout.removeView(view);
		Host.show(activity, view);
		Host.await(() -> Host.shown(view) != null);

		assertTrue(Host.shown(view).contains("rtb ad"));
	}
}
