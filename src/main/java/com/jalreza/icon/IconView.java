/*
 * A BaseAdView that holds an ad's media, spot and slot identifiers plus the app package name and a
 * per-user id, and turns them into the request URL returned by getUrl. The identifiers come either
 * from the layout attributes media, spot and slot (with optional center and interval) or from the
 * programmatic constructor. Both paths end in the four-argument init, which stores spot and slot
 * as decimal strings.
 */
package com.jalreza.icon;

import android.content.Context;
import android.util.AttributeSet;

import com.jalreza.ad.BaseAdView;
import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import java.util.Random;

public class IconView extends BaseAdView {
	private static String TAG = "IconView";

	/**
	 * App ID
	 */
	private String media;

	/**
	 * 広告スポット番号
	 */
	private String spot;

	/**
	 * スロット番号
	 */
	private String slot;

	private String origin;

	/**
	 * User固有ID
	 */
	private String uid;

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 * @param attrs
	 */
	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 * @param media
	 * @param spot
	 * @param slot
	 */
	public IconView(Context context, String media , int spot , int slot ) {
		super(context);
		this.init(context, media, spot, slot);
	}

	/**
	 * Missing or empty media, spot or slot attributes, or a non-numeric spot or slot, return
	 * before the field-setting init runs, so every identifier field stays null; with attrs null,
	 * init still runs with media null and spot and slot 0.
	 */
	private void init(Context context, AttributeSet attrs) {
		String media = null;
		int spot = 0;
		int slot = 0;
		if ( attrs != null ) {
			media = attrs.getAttributeValue(null, "media");
			String spot_string = attrs.getAttributeValue(null, "spot");
			String slot_string = attrs.getAttributeValue(null, "slot");
			if ( media == null || media.length() == 0
					|| spot_string == null || spot_string.length() == 0
					|| slot_string == null || slot_string.length() == 0 ) {
				Log.e(TAG, "param err");
				return;
			}
			try {
				spot = Integer.parseInt( spot_string );
				slot = Integer.parseInt( slot_string );
			} catch ( Exception e ) {
				Log.e(TAG, "param err");
				return;
			}
			// center
			String align_center_string = attrs.getAttributeValue(null, "center");
			if ( align_center_string!=null ) {
				try {
					// parseBoolean does not throw; any value other than "true", in any letter
					// case, gives false.
					setCenter( Boolean.parseBoolean(align_center_string) );
				} catch ( Exception e ) {
					Log.e(TAG, "center param err");
				}
			}
			// interval
			String interval_string = attrs.getAttributeValue(null, "interval");
			if ( interval_string!=null ) {
				try {
					// An unparsable interval is only logged, and setInterval is then not called.
					setInterval( Long.parseLong(interval_string) );
				} catch ( Exception e ) {
					Log.e(TAG, "interval param err");
				}
			}
		}
		this.init(context, media, spot, slot);
	}

	private void init(Context context, String media, int spot , int slot) {
		Log.i(TAG,"init");
		// media
		this.media = media;
		// spot
		this.spot = Integer.toString(spot);
		// slot
		this.slot = Integer.toString(slot);
		// origin
		this.origin = context.getPackageName();
		//	uid
		this.uid = AdstirUtil.getUIID(context);
	}

	/**
	 * Overriding start and stop here places them in this package, which lets same-package code
	 * such as IconMediationAdapter call them on an IconView.
	 */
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
		url.append("http://dist.bpc.banner-network.example/adi2/");
		// Only media, origin and uid are encoded; spot and slot are decimal strings from
		// Integer.toString and need no encoding.
		url.append("?symbol=").append(AdstirUtil.encodeURIComponent(this.media));
		url.append("&space_no=").append(this.spot);
		url.append("&slot=").append(this.slot);
		url.append("&origin=").append(AdstirUtil.encodeURIComponent(this.origin));
		// uid is left out of the query when AdstirUtil.getUIID returned null.
		if (this.uid != null) {
			url.append("&uid=").append(AdstirUtil.encodeURIComponent(this.uid));
		}
		// nextInt(Integer.MAX_VALUE - 1) yields 0 to Integer.MAX_VALUE - 2, so t varies from one
		// built URL to the next.
		url.append("&t=").append( (new Random()).nextInt(Integer.MAX_VALUE - 1) );
		return url.toString();
	}
}
