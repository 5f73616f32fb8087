/*
 * Tests each BaseAdView, built in code or inflated from R.layout.ads. Each view sends its request
 * with the expected query, wraps the stored answer in its HTML page and tells its listener a
 * single outcome. Further tests cover a view with no ad, a bad spot in the layout, links and
 * pop-ups sent to the browser as ACTION_VIEW intents, the clamping of the refresh interval and a
 * status reported only once.
 */
package com.jalreza.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalreza.AdNetworkTest;
import com.jalreza.AdstirView;
import com.jalreza.Host;
import com.jalreza.R;
import com.jalreza.adp.AdpapriView;
import com.jalreza.adserver.AdServerView;
import com.jalreza.bpc.BypassClickView;
import com.jalreza.icon.IconView;
import com.jalreza.util.AdstirUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BannerViewsTest extends AdNetworkTest {

	/** What a view tells its listener. */
	static class Outcome implements AdListener {
		/**
		 * A CopyOnWriteArrayList lets the test thread read the list while callbacks append to it.
		 */
		final List<String> heard = new CopyOnWriteArrayList<>();

		public void onReceived(BaseAdView view) {
			heard.add("received");
		}
		public void onFailed(BaseAdView view) {
			heard.add("failed");
		}
		public void onError(BaseAdView view, AdErrorCode error) {
			heard.add("error");
		}
	}

	/** Shows the view until it tells its outcome; returns what it shows. */
	private String show(BaseAdView view, String outcome) {
		Outcome listener = new Outcome();
		view.setListener(listener);
		Host.show(activity, view);
		// For received the wait also needs the HTML; for failed nothing is shown.
		Host.await(() -> !listener.heard.isEmpty() && (outcome.equals("failed") || Host.shown(view) != null));
		// Comparing the whole list fails if a second outcome was heard by then.
		assertEquals(Arrays.asList(outcome), listener.heard);
		return Host.shown(view);
	}

	private void assertRequested(String request) {
		// Only the prefix is compared, because the query ends in a t= value the test does not fix.
		assertTrue(request, server.requests.stream().anyMatch(r -> r.startsWith(request)));
	}

	@Test
	public void viewsBuiltInCodeShowTheirAds() throws Exception {
		// The uid in every query is the URI-encoded UIID.
		String uid = AdstirUtil.encodeURIComponent(AdstirUtil.getUIID(activity));
		store(ADPAPRI, "CODE_1", "adpapri ad");
		store(BYPASS_CLICK, "CODE_2", "bypass ad");
		store(AD_SERVER, "CODE_3", "{\"server\":3}");
		store(ICON, "CODE_4_5", "icon ad");

		// The page puts a newline after the stored body, so "adpapri ad" shows as <div>adpapri
		// ad\n</div>.
		assertTrue(show(new AdpapriView(activity, "CODE", 1), "received").contains("<div>adpapri ad\n</div>"));
		assertRequested(ADPAPRI + "/?symbol=CODE&space_no=1&origin=com.jalreza&uid=" + uid + "&t=");
		assertTrue(show(new BypassClickView(activity, "CODE", 2), "received").contains("<div>bypass ad\n</div>"));
		assertRequested(BYPASS_CLICK + "/?symbol=CODE&space_no=2&origin=com.jalreza&uid=" + uid + "&t=");
		assertTrue(show(new AdServerView(activity, "CODE", 3), "received").contains("AdstirAdserver.createAd(JSON.parse(\"{\\\"server\\\":3}\\n\"));"));
		// The ad server query differs from the others: enc=utf8, app_id and ad_spot_no in place of
		// symbol and space_no, plus ip and the encoded ua.
		assertRequested(AD_SERVER + "?enc=utf8&app_id=CODE&ad_spot_no=3&ip=" + AdstirUtil.getIPv4()
				+ "&ua=" + AdstirUtil.encodeURIComponent(AdstirUtil.getUA(activity)) + "&uid=" + uid + "&t=");
		String icon = show(new IconView(activity, "CODE", 4, 5), "received");
		assertTrue(icon.contains("<div>icon ad\n</div>"));
		// A code-built icon view has no centering rule, unlike the Adpapri view from the layout.
		assertFalse(icon.contains("text-align:center"));
		// Icon requests add slot, so IconView(activity, "CODE", 4, 5) fetches CODE_4_5.
		assertRequested(ICON + "/?symbol=CODE&space_no=4&slot=5&origin=com.jalreza&uid=" + uid + "&t=");
	}

	@Test
	public void viewsFromALayoutShowTheirAds() throws Exception {
		store(ADPAPRI, "LAYOUT_3", "adpapri ad");
		store(BYPASS_CLICK, "LAYOUT_4", "bypass ad");
		store(AD_SERVER, "LAYOUT_5", "{\"server\":5}");
		store(ICON, "LAYOUT_6_2", "icon ad");
		ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.ads, null);
		BaseAdView[] views = new BaseAdView[4];
		for (int i = 0; i < views.length; i++) {
			// Each removal shifts the next view to index 1, so reading index 1 four times takes
			// the four ad views in layout order; child 0 is the AdstirView that AdstirViewTest
			// uses.
			views[i] = (BaseAdView) layout.getChildAt(1);
			layout.removeView(views[i]);
		}

		String adpapri = show(views[0], "received");
		assertTrue(adpapri.contains("<div>adpapri ad\n</div>"));
		// This view's centering comes from its layout attributes.
		assertTrue(adpapri.contains("body > div {text-align:center;}"));
		// Interval 0 means no refresh; the bypass view's layout sets 60.
		assertEquals(0, views[0].getInterval());
		assertTrue(show(views[1], "received").contains("<div>bypass ad\n</div>"));
		assertEquals(60, views[1].getInterval());
		assertTrue(show(views[2], "received").contains("AdstirAdserver.createAd(JSON.parse(\"{\\\"server\\\":5}\\n\"));"));
		assertTrue(show(views[3], "received").contains("<div>icon ad\n</div>"));
	}

	@Test
	public void viewsWithoutAnAdFail() {
		// Nothing is stored for NONE on any host.
		for (BaseAdView view : new BaseAdView[] {new AdpapriView(activity, "NONE", 1), new BypassClickView(activity, "NONE", 1),
				new AdServerView(activity, "NONE", 1), new IconView(activity, "NONE", 1, 1)}) {
			// A view that failed has loaded no HTML.
			assertNull(show(view, "failed"));
		}
	}

	@Test
	public void layoutWithABadSpotLogsParamErr() {
		ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.ads, null);
		// Inflating alone logs param err under the BypassClickView tag for the layout's bad spot.
		assertTrue(ShadowLog.getLogsForTag("BypassClickView").stream().anyMatch(l -> l.msg.equals("param err")));
		// The AdstirView at child 6 ends with spot 0.
		assertEquals(0, ((AdstirView) layout.getChildAt(6)).getSpotNo());
	}

	@Test
	public void linksAndPopUpsOpenInTheBrowser() throws Exception {
		store(ADPAPRI, "TAP_1", "<a href=\"http://advertiser.example/\">ad</a>");
		AdpapriView view = new AdpapriView(activity, "TAP", 1);
		show(view, "received");
		WebView webView = (WebView) view.getChildAt(0);

		// True means the WebView does not load the link itself; the view starts an ACTION_VIEW
		// intent for it instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://advertiser.example/"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://advertiser.example/"), intent.getData());

		// A pop-up request: the chrome client receives a message carrying a WebViewTransport, puts
		// a new WebView into it and returns true.
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		message.obj = webView.new WebViewTransport();
		assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
		WebView popUp = ((WebView.WebViewTransport) message.obj).getWebView();
		// Links in the pop-up's WebView also go to the browser.
		assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "http://advertiser.example/pop"));
		assertEquals(Uri.parse("http://advertiser.example/pop"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void intervalIsNoneOrAtLeastThirtySeconds() {
		AdpapriView view = new AdpapriView(activity, "INTERVAL", 1);
		view.setInterval(0);
		assertEquals(0, view.getInterval());
		// Values below 30 are raised to 30, so 10 gives 30; 0 stays 0, meaning no refresh, and 45
		// stays 45.
		view.setInterval(10);
		assertEquals(30, view.getInterval());
		view.setInterval(45);
		assertEquals(45, view.getInterval());
	}

	@Test
	public void statusIsReportedOnce() {
		AdpapriView view = new AdpapriView(activity, "ONCE", 1);
		Outcome listener = new Outcome();
		view.setListener(listener);
		// Status 1 is reported as received, and the later -1 is ignored because a status is
		// reported only once.
		view.setAdStatus(1);
		view.setAdStatus(-1);
		// The always-true condition drains the main looper once, so any posted callback runs
		// before the check.
		Host.await(() -> true);
		assertEquals(Arrays.asList("received"), listener.heard);
	}
}
