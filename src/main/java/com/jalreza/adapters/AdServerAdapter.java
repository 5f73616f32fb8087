/*
 * Serves an AdServerView under the owning AdstirView's own app id and spot, ignoring the network's
 * param map. A settings row with an empty param therefore still shows an ad, and RTBAdapter
 * inherits this behaviour.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;

import com.jalreza.AdstirView;
import com.jalreza.ad.BaseAdView;
import com.jalreza.adserver.AdServerView;

import java.util.Map;

/**
 * AdServerViewのAdapter
 */
public class AdServerAdapter extends BaseAdViewAdapter {

	/**
	 * 設定APIと同じapp_id, ad_spot_noで配信する
	 */
	@Override
	protected View createView(Activity activity, Map<String, String> sdkData, int width, int height) {
		AdstirView adstirView = getAdstirView();
		// Example: AdstirView(activity, "SHOW", 1) fetches the ad server answer stored under
		// SHOW_1.
		return setup(createAdView(activity, adstirView.getAdstirAppId(), adstirView.getSpotNo()), activity, width, height);
	}

	@Override
	protected BaseAdView createAdView(Activity activity, String media, int spot) {
		return new AdServerView(activity, media, spot);
	}
}
