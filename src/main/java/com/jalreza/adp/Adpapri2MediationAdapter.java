/*
 * Serves as an AdMob mediation custom banner event that turns the server parameter "media,spot"
 * into an AdpapriView, starts it and passes its first outcome to the mediation listener.
 * requestBannerAd checks the parameter and builds the view with its interval set to
 * BaseAdView.NO_INTERVAL. It then attaches a one-shot AdListener and calls start last, so the
 * listener is already in place when any result comes back.
 */
package com.jalreza.adp;

import android.app.Activity;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.util.Log;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

/**
 * AdMob mediation custom event for {@link AdpapriView}.
 */
public class Adpapri2MediationAdapter implements CustomEventBanner {
    private static final String TAG = "Adpapri2MediationAdapter";

    /**
     * Creates and starts an {@link AdpapriView} from the "media,spot" server parameter.
     */
    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, final String label,
            final String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra) {

        // split drops trailing empty strings, so "abc,3" gives two parts and passes, while "abc",
        // "abc," and "abc,3,4" fail here; ",3" still passes with an empty media.
        String[] param = serverParameter.split(",");
        if (param.length != 2) {
            Log.e(TAG, "invalid AdMob Mediation Parameter.");
            listener.onFailedToReceiveAd();
            return;
        }
        final String media = param[0];
        int spot;
        try {
            // Any parse failure, such as " 3" or "3a", is reported to mediation as a failed ad
            // instead of being thrown.
            spot = Integer.parseInt(param[1]);
        } catch (Exception e) {
            Log.e(TAG, "invalid AdMob Mediation Parameter.");
            listener.onFailedToReceiveAd();
            return;
        }

        Log.i(TAG, label + " start.");

        final AdpapriView ad = new AdpapriView(activity, media, spot);
        ad.setInterval(BaseAdView.NO_INTERVAL);
        ad.setListener(new AdListener() {

            // Only the first result is reported to the mediation listener.
            private boolean ret = false;

            @Override
            public void onReceived(BaseAdView adbase) {
                // The log runs for every receipt, but only the first result reaches the listener;
                // the view itself is handed over as the banner.
                Log.i(TAG, label + " received.");
                if (ret) {
                    return;
                }
                listener.onReceivedAd(ad);
                ret = true;
            }

            @Override
            public void onFailed(BaseAdView adbase) {
                if (ret) {
                    return;
                }
                Log.i(TAG, label + " failed.");
                // The view is stopped before failure is reported. A failure that arrives after a
                // success is ignored, so a banner already handed over is never stopped here.
                ad.stop();
                listener.onFailedToReceiveAd();
                ret = true;
            }

            @Override
            public void onError(BaseAdView adbase, AdErrorCode error) {
                if (ret) {
                    return;
                }
                Log.i(TAG, label + " failed.");
                ad.stop();
                listener.onFailedToReceiveAd();
                ret = true;
            }
        });

        ad.start();
    }

    @Override
    public void destroy() {
    }
}
