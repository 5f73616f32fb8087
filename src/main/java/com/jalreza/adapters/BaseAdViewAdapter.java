/*
 * Holds the shared path for adapters whose ad is a BaseAdView. createView reads media and spot
 * from the network's settings map and asks the subclass for the view. setup then sizes that view
 * in dp and routes its listener callbacks into AdapterBase's recived and failed. destroy unhooks
 * the listener.
 */
package com.jalreza.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalreza.AdapterBase;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.util.Log;

import java.util.Map;

/**
 * BaseAdViewで広告を表示するAdapterの共通処理
 */
abstract class BaseAdViewAdapter extends AdapterBase {

	/**
	 * @return 広告View
	 */
	protected abstract BaseAdView createAdView(Activity activity, String media, int spot);

	/**
	 * 設定のparam(media, spot)で広告Viewを作成する
	 */
	@Override
	protected View createView(Activity activity, Map<String, String> sdkData, int width, int height) {
		try {
			String media = sdkData.get("media");
			// parseInt throws NumberFormatException for a missing or non-numeric spot, such as
			// "nine" in AdstirViewTest; that case and an empty or missing media both reach the
			// param err log and return null.
			int spot = Integer.parseInt(sdkData.get("spot"));
			if (media != null && media.length() != 0) {
				return setup(createAdView(activity, media, spot), activity, width, height);
			}
		} catch (NumberFormatException e) {
		}
		Log.e(getClass().getSimpleName(), "param err");
		return null;
	}

	/**
	 * 広告Viewのサイズ(dp)と結果の通知先をセットする
	 */
	protected View setup(BaseAdView view, Activity activity, int width, int height) {
		float density = activity.getResources().getDisplayMetrics().density;
		// dp are turned into pixels and truncated; width 320 at density 2.0 gives 640 px.
		view.setLayoutParams(new RelativeLayout.LayoutParams((int) (width * density), (int) (height * density)));
		// The listener holds on to the adapter until destroy clears it.
		view.setListener(new AdListener() {
			public void onReceived(BaseAdView adView) {
				recived();
			}
			public void onFailed(BaseAdView adView) {
				failed();
			}
			// An error is reported to AdapterBase the same way as no ad, and the error code is
			// dropped.
			public void onError(BaseAdView adView, AdErrorCode error) {
				failed();
			}
		});
		return view;
	}

	@Override
	protected void destroy(View view) {
		((BaseAdView) view).setListener(null);
	}
}
