/*
 * Stand-in for the AdMob legacy SDK (no registry serves it): the banner custom event that AdMob
 * loads by class name and calls. Compiled with the library and left out of its jar.
 */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {

	void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
			String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra);

	void destroy();
}
