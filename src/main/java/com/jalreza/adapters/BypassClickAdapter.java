/*
 * Supplies the BypassClickView; BaseAdViewAdapter reads media and spot from the settings, sizes
 * the view and wires its listener.
 */
package com.jalreza.adapters;

import android.app.Activity;

import com.jalreza.ad.BaseAdView;
import com.jalreza.bpc.BypassClickView;

/**
 * BypassClickViewのAdapter
 */
public class BypassClickAdapter extends BaseAdViewAdapter {

	@Override
	protected BaseAdView createAdView(Activity activity, String media, int spot) {
		return new BypassClickView(activity, media, spot);
	}
}
