/*
 * Serves as an AdMob custom-event banner: it splits a comma-separated server parameter into a
 * media string and two integers, builds an IconView from them, and passes the view's outcome back
 * to the AdMob listener. A malformed parameter fails the request before any view is created. Once
 * the view exists, its listener turns the first receive, failure or error callback into one
 * onReceivedAd or onFailedToReceiveAd call.
 */
package com.jalreza.icon;

import android.app.Activity;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.util.Log;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class IconMediationAdapter implements CustomEventBanner {
	private static final String TAG = "IconMediationAdapter";

	public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, final String label,
	        String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra) {

		// The parameter must read media,spot,slot, e.g. "abc,12,3" gives three parts; String.split
		// drops trailing empty parts, so "abc,12," yields two and fails here.
		String[] params = serverParameter.split(",");
		if (params.length != 3) {
			Log.e(TAG, "invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}

		String media    = params[0];
		String spotString = params[1];
		String slotString    = params[2];

		int spot,slot;
		try {
			spot = Integer.parseInt(spotString);
		} catch (Exception e) {
			Log.e(TAG, "invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}

		try {
			slot    = Integer.parseInt(slotString);
		} catch (Exception e) {
			Log.e(TAG, "invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}

		Log.i(TAG, label + " start.");
		final IconView ad = new IconView(activity, media, spot, slot);
		ad.setInterval(BaseAdView.NO_INTERVAL);
		ad.setListener( new AdListener() {

			// Set after the first reported outcome so that any later callback from the same view
			// is ignored.
			private boolean ret = false;

			public void onReceived(BaseAdView baseadview) {
				Log.i(TAG, label + " received.");
				if (ret) {return;}
				listener.onReceivedAd(ad);
				ret = true;
			}
			public void onFailed(BaseAdView baseadview) {
				if (ret) {return;}
				Log.i(TAG, label + " failed.");
				ad.stop();
				listener.onFailedToReceiveAd();
				ret = true;
			}
			public void onError(BaseAdView baseadview, AdErrorCode errorCode) {
				if (ret) {return;}
				Log.i(TAG, label + " failed.");
				ad.stop();
				listener.onFailedToReceiveAd();
				ret = true;
			}
		});
		// The listener is attached before start() so that it is in place for the view's first
		// callback.
		ad.start();
	}

	public void destroy() {
	}

}
