package com.jalreza.ad;

/**
 * BaseAdViewの広告取得結果を受け取る
 */
public interface AdListener {

	/**
	 * 広告を取得した
	 */
	void onReceived(BaseAdView view);

	/**
	 * 広告がない、通信エラー、タイムアウト
	 */
	void onFailed(BaseAdView view);

	/**
	 * エラー
	 */
	void onError(BaseAdView view, AdErrorCode error);
}
