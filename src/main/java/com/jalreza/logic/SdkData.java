/*
 * Holds one network's settings row: fixed identity fields and class names, plus the option map,
 * weight, priority and status that the settings code fills in. check tells whether the adapter
 * class and any required SDK classes can be loaded into this app.
 */
package com.jalreza.logic;

import java.util.Map;

/**
 * 広告ネットワーク1件分の設定
 */
public class SdkData {

	public final String networkName;
	public final int networkID;
	/** Adapterのクラス名 */
	public final String adapterClassName;
	/** ネットワークのSDKのクラス名(不要ならnull) */
	private final String sdkClassName;
	/** その他に必要なクラス名(不要ならnull) */
	private final String subClassName;

	/**
	 * Defaults are no option, weight 0, priority Integer.MAX_VALUE and inactive; in
	 * SdkDataSettingTest an empty priority leaves MAX_VALUE.
	 */
	private Map<String, String> option = null;
	private int weight = 0;
	private int priority = Integer.MAX_VALUE;
	private boolean status = false;

	public SdkData(String networkName, int networkID, String adapterClassName, String sdkClassName, String subClassName) {
		this.networkName = networkName;
		this.networkID = networkID;
		this.adapterClassName = adapterClassName;
		this.sdkClassName = sdkClassName;
		this.subClassName = subClassName;
	}

	/**
	 * @return Adapterと必要なSDKのクラスがこのアプリに含まれていればtrue
	 */
	public boolean check() {
		// A null SDK or sub class name means that class is not required and is not looked up.
		return exists(adapterClassName) && (sdkClassName == null || exists(sdkClassName))
				&& (subClassName == null || exists(subClassName));
	}

	private static boolean exists(String className) {
		try {
			// initialize false loads the class without running its static initializers; any
			// Throwable, such as ClassNotFoundException or a linkage error, counts as absent.
			Class.forName(className, false, SdkData.class.getClassLoader());
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public Map<String, String> getOption() {
		return option;
	}

	public void setOption(Map<String, String> option) {
		this.option = option;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
