/*
 * Checks that AdstirTerminate sends the impressions ViewCounter counted, one report per app id and
 * spot, and that the counts start again after a send. It also checks that an offline device makes
 * no request and keeps its counts for a later send.
 */
package com.jalreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.jalreza.logic.ViewCounter;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AdstirTerminateTest extends AdNetworkTest {

	@Test
	public void postsTheCountsPerAppSpotAndDayThenCountsAgain() throws Exception {
		// Two accsess calls for the same app, spot and network id add up to impression 2; REPORT5
		// with spot 5 goes into a separate report.
		ViewCounter.accsess("REPORT", 0, 7);
		ViewCounter.accsess("REPORT", 0, 7);
		ViewCounter.accsess("REPORT5", 5, 42);
		AdstirTerminate.init(activity);
		// The prefix filter counts only this test's two app ids, REPORT and REPORT5.
		Host.await(() -> server.reports.stream().filter(r -> r.get("app_id").startsWith("REPORT")).count() == 2);

		Map<String, String> report = report("REPORT");
		assertEquals("{\"data\":[{\"sdk_id\":\"7\",\"impression\":\"2\"}]}", report.get("data"));
		// date is the start of the current UTC day in seconds: dividing millis by 86,400,000 drops
		// the time of day, and multiplying by 86,400 gives seconds.
		assertEquals(String.valueOf(System.currentTimeMillis() / 86400000 * 86400), report.get("date"));
		assertEquals("1.5.3", report.get("ver"));
		assertEquals("Android_app_" + Build.MODEL + "_" + Build.VERSION.SDK_INT, report.get("ua"));
		// Spot 0 leaves ad_spot_no out of the report, while spot 5 sends it as "5".
		assertFalse(report.containsKey("ad_spot_no"));
		assertEquals("5", report("REPORT5").get("ad_spot_no"));

		server.reports.clear();
		ViewCounter.accsess("REPORT", 0, 7);
		// The constructor alone also sends; the counters restarted after the first send, so one
		// more accsess gives impression 1, not 3, and REPORT5, with nothing new, sends no report.
		new AdstirTerminate(activity);
		Host.await(() -> server.reports.stream().anyMatch(r -> r.get("app_id").equals("REPORT")));
		assertEquals("1", new JSONObject(report("REPORT").get("data")).getJSONArray("data").getJSONObject(0).getString("impression"));
		assertFalse(server.reports.stream().anyMatch(r -> r.get("app_id").equals("REPORT5")));
	}

	@Test
	public void keepsTheCountsWhileOffline() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, init sends nothing and no request reaches the server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ViewCounter.accsess("OFFLINE", 0, 44);
		AdstirTerminate.init(activity);
		assertEquals(0, server.requests.size());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Back online, the count kept from the offline call goes out as impression 1.
		AdstirTerminate.init(activity);
		Host.await(() -> server.reports.stream().anyMatch(r -> r.get("app_id").equals("OFFLINE")));
		assertEquals("{\"data\":[{\"sdk_id\":\"44\",\"impression\":\"1\"}]}", report("OFFLINE").get("data"));
	}
}
