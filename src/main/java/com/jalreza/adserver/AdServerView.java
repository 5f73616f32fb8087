/*
 * Implements a BaseAdView ad view set up from layout XML attributes or constructor arguments,
 * supplying both the ad request URL and an HTML page for the ad. Both setup paths finish in the
 * three-argument init, which stores the app ID, the spot number as text and the identifier from
 * AdstirUtil.getUIID. getUrl combines those fields with the device IPv4 address and user agent,
 * which are read again on every call. makeHTML wraps a JSON string in a page that passes it to a
 * loaded script.
 */
package com.jalreza.adserver;

import android.content.Context;
import android.util.AttributeSet;

import com.jalreza.ad.BaseAdView;
import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import org.json.JSONObject;

import java.util.Random;

/**
 * Provides a HTML view to serve ads in a BaseAdView.
 *
 */
public class AdServerView extends BaseAdView {

    private static String TAG = "AdServerView";

    private String media;
    private String spot;
    private String uid;

    /**
     * @see BaseAdView#BaseAdView(Context, AttributeSet)
     */
    public AdServerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * @param context {@link Context}
     */
    public AdServerView(Context context, String media, int spot) {
        super(context);
        init(context, media, spot);
    }

    /**
     * Fetch XML attributes.
     */
    private void init(Context context, AttributeSet attrs) {
        String mediaID = null;
        int spotNo = 0;
        // Without attributes, the final init still runs, with a null app ID and spot 0.
        if (attrs != null) {
            mediaID = attrs.getAttributeValue(null, "media");
            String spot = attrs.getAttributeValue(null, "spot");
            if (mediaID == null || mediaID.length() == 0 || spot == null || spot.length() == 0) {
                Log.e(TAG, "param err");
                // Returning here skips the final init, so media, spot and uid all remain null.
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
                    // A bad interval is logged and otherwise ignored, and the interval keeps its
                    // previous value. Boolean.parseBoolean above treats any text other than "true"
                    // (in any case) as false.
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
        // Stored as decimal text, e.g. 12 becomes "12"; it is appended to the URL unencoded
        // because it holds only digits and possibly a minus sign.
        this.spot = Integer.toString(spotNo);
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
        url.append("http://dist.ad-stir.com/ad");
        url.append("?enc=utf8");
        url.append("&app_id=").append(AdstirUtil.encodeURIComponent(media));
        url.append("&ad_spot_no=").append(spot);
        // The IP and user agent are fetched from AdstirUtil each time a URL is built, not kept
        // from init, so every request carries their current values.
        url.append("&ip=").append(AdstirUtil.encodeURIComponent(AdstirUtil.getIPv4()));
        url.append("&ua=").append(AdstirUtil.encodeURIComponent(AdstirUtil.getUA(getContext())));
        // The uid parameter is omitted entirely when AdstirUtil.getUIID returned null.
        if (uid != null) {
            url.append("&uid=").append(AdstirUtil.encodeURIComponent(uid));
        }
        // A new random value from 0 to Integer.MAX_VALUE - 2 is appended, so two URLs built back
        // to back differ even when every other parameter matches.
        url.append("&t=").append(new Random().nextInt(Integer.MAX_VALUE - 1));

        return url.toString();
    }

    @Override
    protected String makeHTML(String str) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n");
        html.append("<html>\n");
        html.append("<head>\n");
        html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        // The viewport is fixed to device width at scale 1 with zoom disabled, and the style below
        // removes margins and padding, so the page sits flush inside the view.
        html.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=0\" />\n");
        html.append("<title></title>\n");
        html.append("<style>\n");
        html.append("html{margin:0;padding:0;}\n");
        html.append("body{margin:0;padding:0;}\n");
        html.append("</style>\n");
        html.append("</head>\n");
        html.append("<body>\n");
        html.append("<div>\n");
        html.append("<script src=\"http://js.ad-stir.com/js/adstir_adserver.js\"></script>\n");
        html.append("<script>\n");
        // JSONObject.quote turns str into a quoted, escaped string literal, which JSON.parse turns
        // back into an object; for example {"a":1} is written as "{\"a\":1}". str must be valid
        // JSON or JSON.parse throws inside the page. The escaped "/" also stops a "</script>"
        // inside str from closing the script block.
        html.append("AdstirAdserver.createAd(JSON.parse(").append(JSONObject.quote(str)).append("));\n");
        html.append("</script>");
        html.append("\n");
        html.append("</div>\n");
        html.append("</body>\n");
        html.append("</html>");
        return html.toString();
    }
}
