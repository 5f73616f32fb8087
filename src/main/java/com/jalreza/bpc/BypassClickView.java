/*
 * Implements a BaseAdView ad view configured either from layout XML attributes (media, spot,
 * center, interval) or from constructor arguments. Both routes end in the three-argument init,
 * which records the media ID, the spot as text, the app package name and the AdstirUtil.getUIID
 * identifier. getUrl reads these stored fields to assemble the ad request query string.
 */
package com.jalreza.bpc;

import android.content.Context;
import android.util.AttributeSet;

import com.jalreza.ad.BaseAdView;
import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import java.util.Random;

/**
 * Provides a view to serve ads in a BaseAdView.
 *
 */
public class BypassClickView extends BaseAdView {

    private static String TAG = "BypassClickView";

    private String media;
    private String spot;
    private String origin;
    private String uid;

    /**
     * @see BaseAdView#BaseAdView(Context, AttributeSet)
     */
    public BypassClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * @param context {@link Context}
     */
    public BypassClickView(Context context, String media, int spot) {
        super(context);
        init(context, media, spot);
    }

    /**
     * Fetch XML attributes.
     */
    private void init(Context context, AttributeSet attrs) {
        String mediaID = null;
        int spotNo = 0;
        // When attrs is null, the final init still runs, with a null media ID and spot 0.
        if (attrs != null) {
            mediaID = attrs.getAttributeValue(null, "media");
            String spot = attrs.getAttributeValue(null, "spot");
            if (mediaID == null || mediaID.length() == 0 || spot == null || spot.length() == 0) {
                Log.e(TAG, "param err");
                // The early return bypasses the final init, leaving media, spot, origin and uid
                // null.
                return;
            }
            try {
                spotNo = Integer.parseInt(spot);
            } catch (Exception e) {
                Log.e(TAG, "param err");
                return;
            }

            String center = attrs.getAttributeValue(null, "center");
            if (center != null) {
                try {
                    setCenter(Boolean.parseBoolean(center));
                } catch (Exception e) {
                    Log.e(TAG, "center param err");
                }
            }
            String interval = attrs.getAttributeValue(null, "interval");
            if (interval != null) {
                try {
                    // A malformed interval is logged, and the interval stays at its previous
                    // value.
                    setInterval(Long.parseLong(interval));
                } catch (Exception e) {
                    Log.e(TAG, "interval param err");
                }
            }
        }
        init(context, mediaID, spotNo);
    }

    private void init(Context context, String mediaID, int spotNo) {
        Log.i(TAG, "init");
        this.media = mediaID;
        // Kept as decimal text, e.g. 5 becomes "5", so getUrl can append it without encoding.
        this.spot = Integer.toString(spotNo);
        this.origin = context.getPackageName();
        this.uid = AdstirUtil.getUIID(context);
    }

    @Override
    protected void stop() {
        super.stop();
    }

    @Override
    protected void start() {
        super.start();
    }

    @Override
    protected String getUrl() {
        StringBuilder url = new StringBuilder();
        url.append("http://dist.bpc.ad-stir.com/ad/");
        url.append("?symbol=").append(AdstirUtil.encodeURIComponent(media));
        url.append("&space_no=").append(spot);
        url.append("&origin=").append(AdstirUtil.encodeURIComponent(origin));
        // No uid parameter is sent when AdstirUtil.getUIID returned null.
        if (uid != null) {
            url.append("&uid=").append(AdstirUtil.encodeURIComponent(uid));
        }
        // Each call appends a new random number from 0 to Integer.MAX_VALUE - 2. With media "xyz",
        // spot 5 and package "com.example.app", the query is
        // ?symbol=xyz&space_no=5&origin=com.example.app, then &uid=... if set, then &t=N.
        url.append("&t=").append(new Random().nextInt(Integer.MAX_VALUE - 1));

        return url.toString();
    }
}
