/*
 * Supplies the AdpapriView; BaseAdViewAdapter reads media and spot from the settings, sizes the
 * view and wires its listener.
 */
package com.jalreza.adapters;

import android.app.Activity;

import com.jalreza.ad.BaseAdView;
import com.jalreza.adp.AdpapriView;

/**
 * AdpapriViewのAdapter
 */
public class AdPapri2Adapter extends BaseAdViewAdapter {

	@Override
	protected BaseAdView createAdView(Activity activity, String media, int spot) {
		return new AdpapriView(activity, media, spot);
	}
}
