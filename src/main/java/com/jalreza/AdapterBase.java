/*
 * Base for ad adapters. An AdstirView gives each adapter its network ID and itself through
 * setData, then calls handle. handle checks that the view, its activity and its SDK settings are
 * still present, then passes that network's option map and the ad size to the subclass's
 * createView. The subclass reports the outcome through recived or failed, which pass the network
 * ID back to the view. A shared flag lets only the first of those two calls through.
 */
package com.jalreza;

import android.app.Activity;
import android.view.View;

import com.jalreza.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Adapter用の抽象クラス
 *
 */
public abstract class AdapterBase {

	/**
	 * Set by whichever of recived or failed runs first and never cleared, so one adapter instance
	 * reports at most one outcome.
	 */
	private boolean isCall = false;
	private int networkID = 0;
	/**
	 * Held weakly so the adapter does not keep the view alive. setData must run before handle,
	 * recived or failed, since until then this is null and get() would throw.
	 */
	private WeakReference<AdstirView> adstirViewReference = null;

	/**
	 * @return アダプターを呼び出すAdstirView
	 */
	protected AdstirView getAdstirView() {
		return adstirViewReference.get();
	}

	/**
	 * ネットワークIDとアダプターを呼び出すAdstirViewをセットする
	 *
	 * @param adstirView
	 *            アダプターを呼び出すAdstirView
	 * @param networkID
	 *            ネットワークID
	 */
	protected void setData(AdstirView adstirView, int networkID) {
		this.networkID = networkID;
		this.adstirViewReference = new WeakReference<AdstirView>(adstirView);
	}

	protected View handle() {
		Log.i(getClass().getSimpleName(), "start");

		// Each missing piece below yields null, which AdstirView treats as a failed network and
		// answers by picking again.
		AdstirView adstirView = adstirViewReference.get();
		if (adstirView == null) {
			return null;
		}

		if (adstirView.activity == null) {
			return null;
		}
		if (adstirView.sdkData == null) {
			return null;
		}

		// Options are looked up by this adapter's own network ID; a network with no options
		// produces no view.
		Map<String, String> sdkData = adstirView.sdkData.getOption(networkID);
		if (sdkData == null) {
			return null;
		}

		return createView(adstirView.activity, sdkData, adstirView.sdkData.getWidth(), adstirView.sdkData.getHeight());
	}

	/**
	 * 処理を終了させる
	 *
	 * @param view
	 *            処理対象となるView
	 */
	protected abstract void destroy(View view);

	/**
	 * Viewを作成する
	 *
	 * @param activity
	 *            アダプターを呼出したActivity
	 * @param sdkData
	 *            Widget生成に必要なデータ
	 * @param width
	 *            横幅
	 * @param height
	 *            縦幅
	 * @return Adapterに対応したView(Viewの生成に失敗した場合、<code>null</code>に該当)
	 */
	protected abstract View createView(Activity activity, Map<String, String> sdkData, int width, int height);

	/**
	 * 広告獲得<br>
	 * 初回に一度のみコールされる
	 */
	protected void recived() {
		if (isCall) {
			return;
		}

		isCall = true;

		Log.i(getClass().getSimpleName(), "recived.");

		AdstirView adstirView = adstirViewReference.get();
		if (adstirView == null) {
			return;
		}

		adstirView.recived(networkID);
	}

	/**
	 * 広告獲得失敗<br>
	 * 初回に一度のみコールされる
	 */
	protected void failed() {
		if (isCall) {
			return;
		}

		isCall = true;

		Log.w(getClass().getSimpleName(), "stock over.");

		AdstirView adstirView = adstirViewReference.get();
		if (adstirView == null) {
			return;
		}

		adstirView.failed(networkID);
	}
}
