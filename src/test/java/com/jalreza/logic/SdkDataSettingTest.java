/*
 * Tests SdkDataSetting: how a settings answer is parsed into SdkData by network id, the size with
 * its 320 by 50 default, and what an empty, broken, offline or missing answer does to the table.
 * It also checks how chooseSdk picks by weight, or else by the lowest priority from 1 to 100 among
 * networks in stock.
 */
package com.jalreza.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalreza.AdNetworkTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SdkDataSettingTest extends AdNetworkTest {

	/**
	 * One setting is shared by every configure call in a test, so each answer builds on or
	 * replaces the table left by the last one.
	 */
	private final SdkDataSetting setting = new SdkDataSetting();

	/** Stores the settings for the app id (spot 0) and has the setting fetch them. */
	private void configure(String appId, String json) throws Exception {
		store(SETTINGS, appId, json);
		setting.configGet(activity, appId, 0);
	}

	/**
	 * Every field is a string; param carries media M followed by the id.
	 */
	private static String row(String id, String weight, String priority) {
		return "{\"id\":\"" + id + "\",\"weight\":\"" + weight + "\",\"priority\":\"" + priority + "\",\"param\":{\"media\":\"M" + id + "\"}}";
	}

	private static String data(String... rows) {
		// The opening brace is left to the caller so fields such as width can come before data.
		return "\"data\":[" + String.join(",", rows) + "]}";
	}

	@Test
	public void parsesSizeAndTheRowsItKnows() throws Exception {
		// Row 7 has an empty weight, 42 a non-numeric weight and priority, 44 weight 5 with an
		// empty priority; abc and 999 are an unparsable and an unknown id.
		configure("PARSE", "{\"width\":300,\"height\":250," + data(row("7", "", "1"), row("42", "x", "y"),
				row("44", "5", ""), row("abc", "1", "1"), row("999", "1", "1")));
		assertEquals(300, setting.getWidth());
		assertEquals(250, setting.getHeight());
		// Only 7 and 44 end active, yet 42's option is still readable and 999 has no entry.
		assertEquals(2, setting.activeNetwork());
		assertTrue(setting.get(7).getStatus() && setting.get(44).getStatus());
		assertEquals(5, setting.get(44).getWeight());
		// An empty priority leaves the default Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, setting.get(44).getPriority());
		assertEquals("M42", setting.getOption(42).get("media"));
		assertNull(setting.get(999));

		// With height missing, both sides fall back to 320 by 50, not only the height.
		configure("SIZE", "{\"width\":300," + data(row("7", "", "1")));
		assertEquals(320, setting.getWidth());
		assertEquals(50, setting.getHeight());
	}

	@Test
	public void emptyDataKeepsTheTableAndBrokenJsonClearsIt() throws Exception {
		configure("FULL", "{" + data(row("7", "", "1")));
		// An empty data array leaves FULL's table, so one network stays active.
		configure("EMPTY", "{" + data());
		assertEquals(1, setting.activeNetwork());

		// Removing ] breaks the JSON, which clears the table: no network is active and 7 has no
		// entry.
		configure("BROKEN", "{" + data(row("7", "", "1")).replace("]", ""));
		assertEquals(0, setting.activeNetwork());
		assertNull(setting.get(7));
	}

	@Test
	public void offlineOrNoAnswerLeavesAllAsItWas() throws Exception {
		configure("FULL", "{\"width\":300,\"height\":250," + data(row("7", "", "1")));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		configure("OFFLINE", "{" + data(row("42", "", "1")));
		// Offline, no request is made, so only FULL's request was counted and OFFLINE's row was
		// never read.
		assertEquals(1, server.requests.size());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		setting.configGet(activity, "MISSING", 0);
		// MISSING has no stored answer; three requests go out, and the table and width from FULL
		// stay as they were.
		assertEquals(3, server.requests.stream().filter(r -> r.contains("app_id=MISSING&")).count());
		assertEquals(1, setting.activeNetwork());
		assertTrue(setting.get(7).getStatus());
		assertEquals(300, setting.getWidth());
	}

	@Test
	public void choosesByWeightFirst() throws Exception {
		// 7 has weight 3 and 42 weight 1, while 44 has only a priority.
		configure("WEIGHT", "{" + data(row("7", "3", ""), row("42", "1", ""), row("44", "", "1")));
		Map<Integer, Integer> chosen = new HashMap<>();
		for (int i = 0; i < 400; i++) {
			chosen.merge(setting.chooseSdk(), 1, Integer::sum);
		}
		// Once any weight is set, only weighted rows are picked: over 400 picks only 7 and 42
		// appear, and 7 more often.
		assertEquals(2, chosen.size());
		assertTrue(chosen.get(7) > chosen.get(42));
	}

	@Test
	public void elseTheLowestPriorityInOneToHundredUntilOutOfStock() throws Exception {
		// Priorities 1, 0, 101, 5, 3 for ids 2, 7, 27, 42, 44; 0 and 101 fall outside 1 to 100.
		configure("PRIORITY", "{" + data(row("2", "", "1"), row("7", "", "0"), row("27", "", "101"),
				row("42", "", "5"), row("44", "", "3")));
		// Row 2 is not picked despite priority 1, so 44 at priority 3 is the lowest chosen.
		assertEquals(44, setting.chooseSdk());
		setting.stockOver(44);
		assertEquals(42, setting.chooseSdk());
		setting.stockOver(42);
		// With 44 and 42 out of stock nothing is left, and chooseSdk returns 0.
		assertEquals(0, setting.chooseSdk());
		setting.stockOK(44);
		// stockOK puts 44 back, and it wins again.
		assertEquals(44, setting.chooseSdk());
	}
}
