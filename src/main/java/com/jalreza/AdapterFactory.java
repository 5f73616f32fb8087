/*
 * Makes the adapter for one network of an AdstirView. It looks up that network's SdkData in the
 * view's settings and loads the class named there by reflection. It then binds the new adapter to
 * the view and network id. A missing table or unknown id gives null, as does any failure to load
 * or construct the class, which is logged.
 */
package com.jalreza;

import com.jalreza.logic.SdkData;
import com.jalreza.util.Log;

/**
 * ネットワークIDに対応したAdapterを作成する
 */
public final class AdapterFactory {

	private static final String TAG = "AdapterFactory";

	private AdapterFactory() {}

	/**
	 * @return Adapter(設定がない、または作成できない場合、<code>null</code>)
	 */
	public static AdapterBase getAdapter(AdstirView adstirView, int networkID) {
		SdkData sdkData = adstirView.sdkData == null ? null : adstirView.sdkData.get(networkID);
		if (sdkData == null) {
			return null;
		}
		try {
			// newInstance needs an accessible no-argument constructor. A class that is not an
			// AdapterBase throws ClassCastException, which the Throwable catch turns into null.
			AdapterBase adapter = (AdapterBase) Class.forName(sdkData.adapterClassName).newInstance();
			adapter.setData(adstirView, networkID);
			return adapter;
		} catch (Throwable t) {
			Log.e(TAG, "can't create " + sdkData.adapterClassName, t);
			return null;
		}
	}
}
