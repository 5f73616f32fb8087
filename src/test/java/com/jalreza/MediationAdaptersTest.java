/*
 * Calls each custom event's requestBannerAd the way AdMob does, with a server parameter of media
 * and spot, plus slot for icons. It checks that the listener hears exactly one outcome: the view
 * when there is an ad, failed when there is none, and failed with no request at all for a
 * malformed parameter.
 */
package com.jalreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.jalreza.adp.Adpapri2MediationAdapter;
import com.jalreza.adp.AdpapriView;
import com.jalreza.bpc.BypassClickMediationAdapter;
import com.jalreza.bpc.BypassClickView;
import com.jalreza.icon.IconMediationAdapter;
import com.jalreza.icon.IconView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The custom events, called as AdMob calls them. */
public class MediationAdaptersTest extends AdNetworkTest {

	/** What a custom event tells AdMob. */
	static class Banner implements CustomEventBannerListener {
		/**
		 * A CopyOnWriteArrayList lets the test thread read the list while callbacks append to it.
		 */
		final List<Object> heard = new CopyOnWriteArrayList<>();

		public void onReceivedAd(View view) {
			heard.add(view);
		}
		public void onFailedToReceiveAd() {
			heard.add("failed");
		}
	}

	private Banner request(CustomEventBanner event, String serverParameter) {
		Banner banner = new Banner();
		// Only the listener, activity and server parameter vary; the label, size, request and
		// extras are fixed.
		event.requestBannerAd(banner, activity, "label", serverParameter, new AdSize(), new MediationAdRequest(), null);
		return banner;
	}

	@Test
	public void eachReportsItsAdOnce() throws Exception {
		store(ADPAPRI, "MEDIATION_1", "adpapri ad");
		store(BYPASS_CLICK, "MEDIATION_2", "bypass ad");
		// The icon key adds the slot, so MEDIATION,3,4 is fetched as MEDIATION_3_4; the other two
		// use media_spot.
		store(ICON, "MEDIATION_3_4", "icon ad");
		Banner adpapri = request(new Adpapri2MediationAdapter(), "MEDIATION,1");
		Banner bypass = request(new BypassClickMediationAdapter(), "MEDIATION,2");
		Banner icon = request(new IconMediationAdapter(), "MEDIATION,3,4");
		// The icon's HTML is asserted below, so the wait also covers its loading, beyond the three
		// outcomes.
		Host.await(() -> adpapri.heard.size() + bypass.heard.size() + icon.heard.size() == 3
				&& Host.shown((View) icon.heard.get(0)) != null);

		assertTrue(adpapri.heard.get(0) instanceof AdpapriView);
		assertTrue(bypass.heard.get(0) instanceof BypassClickView);
		assertTrue(Host.shown((View) icon.heard.get(0)).contains("icon ad"));
		// AdMob shows the banner it received
		Host.show(activity, (View) adpapri.heard.get(0));
		// Showing the received banner must not make the event report it a second time.
		assertEquals(1, adpapri.heard.size());
	}

	@Test
	public void eachReportsNoAdOnce() {
		// Nothing is stored for EMPTY on any host, so every request ends in failed.
		Banner adpapri = request(new Adpapri2MediationAdapter(), "EMPTY,1");
		Banner bypass = request(new BypassClickMediationAdapter(), "EMPTY,2");
		Banner icon = request(new IconMediationAdapter(), "EMPTY,3,4");
		Host.await(() -> !adpapri.heard.isEmpty() && !bypass.heard.isEmpty() && !icon.heard.isEmpty());

		for (Banner banner : new Banner[] {adpapri, bypass, icon}) {
			assertEquals(Arrays.asList("failed"), banner.heard);
		}
	}

	@Test
	public void malformedParametersFailAtOnce() {
		// A two-part event rejects a missing spot, an extra part or a non-numeric spot.
		for (String parameter : new String[] {"MEDIA", "MEDIA,1,2", "MEDIA,one"}) {
			// heard is read without waiting, so failed is delivered inside requestBannerAd.
			assertEquals(Arrays.asList("failed"), request(new Adpapri2MediationAdapter(), parameter).heard);
			assertEquals(Arrays.asList("failed"), request(new BypassClickMediationAdapter(), parameter).heard);
		}
		// The icon event needs exactly three parts, with a numeric spot and slot.
		for (String parameter : new String[] {"MEDIA,1", "MEDIA,1,2,3", "MEDIA,one,2", "MEDIA,1,two"}) {
			assertEquals(Arrays.asList("failed"), request(new IconMediationAdapter(), parameter).heard);
		}
		// None of the malformed parameters sent a request.
		assertEquals(0, server.requests.size());
	}
}
