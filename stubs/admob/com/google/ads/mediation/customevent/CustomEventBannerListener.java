/*
 * Stand-in for the AdMob legacy SDK (no registry serves it): how a banner custom event reports
 * its outcome to AdMob. Compiled with the library and left out of its jar.
 */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

	void onReceivedAd(View view);

	void onFailedToReceiveAd();
}
