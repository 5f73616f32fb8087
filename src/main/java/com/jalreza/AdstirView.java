/*
 * Ad container that, whenever its window becomes visible, loads the spot's SDK settings on a
 * worker thread, picks a network, gets that network's adapter from AdapterFactory and adds the
 * adapter's view as its child. The volatile isRunning flag allows only one pick in flight. It is
 * set before a pick and cleared by recived, failed, stop or an error, and failed marks the network
 * out of stock before picking again. While started, a single-thread scheduler re-fetches the
 * settings periodically; hiding the window stops it and removes the ad view.
 */
package com.jalreza;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalreza.adapters.RTBAdapter;
import com.jalreza.logic.SdkDataSetting;
import com.jalreza.logic.ViewCounter;
import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdstirView extends RelativeLayout {

	private String APP_ID = "";
	private static final String TAG = "AdstirView";
	private int spotNo;
	Activity activity;
	SdkDataSetting sdkData;
	final Handler handler = new Handler();
	private View view = null;
	private AdapterBase adapter = null;

	/**
	 * XML向けconstructor
	 * @param context
	 * @param attrs
	 */
	public AdstirView(Context context, AttributeSet attrs) {
		super(context);

		String mediaId = null;
		int spotNo = 0;
		if (attrs != null) {
			mediaId = attrs.getAttributeValue(null, "media");
			String spotNoString = attrs.getAttributeValue(null, "spot");
			try {
				// A missing or non-numeric spot attribute leaves spotNo at 0.
				spotNo = Integer.parseInt(spotNoString);
			} catch (NumberFormatException e) {
				Log.e(TAG, "spot param err");
			}
		}

		// The view is only configured when inflated from an Activity; otherwise activity stays
		// null and every adapter's handle returns null.
		if (context instanceof Activity) {
			_AdstirView((Activity)context, mediaId, spotNo);
		}
	}
	/**
	 * プログラマティック向けconstructor
	 * @param activity Activity
	 * @param mediaid Media ID
	 * @param spotNo Spot No
	 */
	public AdstirView(Activity activity, String mediaid, int spotNo) {
		super(activity);

		_AdstirView(activity, mediaid, spotNo);
	}

	/**
	 * Constructor外だし
	 * @param context Context
	 * @param mediaid Media ID
	 * @param spotNo Spot No
	 */
	private void _AdstirView(Activity context, String mediaid, int spotNo) {
		activity = context;
		APP_ID = mediaid;
		this.spotNo = spotNo;

		Log.i(TAG, "Media ID = " + APP_ID);
		Log.i(TAG, "Spot No = " + this.spotNo);

		// A null or empty media ID is only logged; the view still fetches settings with it when it
		// becomes visible.
		if ((APP_ID == null) || (APP_ID.equals(""))) {
			Log.e(TAG, "you need setting Media ID.");
		} else {
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
		}
	}

	private volatile boolean isRunning = false;

	/**
	 * The isRunning guard makes repeated visibility events start only one settings fetch. The
	 * thread then calls start(true), which bypasses the flag this method has just set.
	 */
	private void init() {
		if (isRunning) {
			Log.i(TAG, "init multiple starts");
			return;
		}
		isRunning = true;
		new Thread(new Runnable() {
			public void run() {
				Log.i(TAG, "init");
				if (sdkData == null) {
					sdkData = new SdkDataSetting();
				}
				sdkData.configGet(activity, APP_ID, spotNo);

				// Skipped if stop ran while the fetch was in progress.
				if (isRunning) start(true);
			}
		}).start();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.VISIBLE) {
			// Settings that are absent or report no active network are fetched again; otherwise
			// the current ones are reused.
			if((sdkData == null) || (sdkData.activeNetwork()<=0)) {
				init();
			} else {
				start();
			}
		}else{
			stop();
		}
	}

	private ScheduledExecutorService schedulerWeight = null;

	public void start() {
		start(false);
	}

	/**
	 * The refresh scheduler is created once per start cycle, even when a repeat call returns early
	 * below. It re-fetches settings every AdstirUtil.UPDATE_WEIGHTS_SECOND seconds after an
	 * initial delay of the same length, until stop shuts it down.
	 */
	private void start(boolean force) {
		if (schedulerWeight == null) {
			schedulerWeight = Executors.newScheduledThreadPool(1);
			// 設定を定期的に再取得する
			schedulerWeight.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					if (sdkData == null) return;
					sdkData.configGet(activity, APP_ID, spotNo);
				}
			}, AdstirUtil.UPDATE_WEIGHTS_SECOND, AdstirUtil.UPDATE_WEIGHTS_SECOND, TimeUnit.SECONDS);
		}

		// 一回だけしかしない
		if (!force && isRunning) {
			Log.i(TAG, "start multiple starts");
			return;
		}
		isRunning = true;

		handler.post(new Runnable() {
			public void run() {
				try {
					if (sdkData == null) return;

					// Any previous ad, including an RTB one, is removed before the new pick.
					deleteViews(false);

					int sdkid = sdkData.chooseSdk();
					// chooseSdk returning 0 means no network can be chosen, so the view stops
					// entirely.
					if(sdkid == 0) {
						Log.e(TAG, "active ads is nothing.");
						stop();
						return;
					}

					adapter = AdapterFactory.getAdapter(AdstirView.this, sdkid);
					if (adapter == null) {
						Log.e(TAG, "active ads is nothing.");
						stop();
						return;
					} else {
						view = adapter.handle();
						if (view == null) {
							Log.e(TAG, "adapter.handle() null");
							adapter = null;
							view = null;
							// failed marks this network out of stock and immediately picks again,
							// so networks are tried one after another.
							failed(sdkid);
							return;
						}
					}
					// A view without layout params gets wrap-content so the RelativeLayout can
					// place it.
					if(view.getLayoutParams()==null){
						view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					}
					addView(view);

					// The access is counted as soon as the view is added, before the adapter
					// reports receipt.
					ViewCounter.accsess(APP_ID, spotNo, sdkid);
				} catch (Throwable t) {
					Log.e(TAG, "adapter.handle() Throwable", t);
					// Clearing the flag lets the next visibility change or start call try again.
					isRunning = false;
				}
			}
		});
	}

	public void stop() {
		isRunning = false;

		if ((schedulerWeight != null) && (!schedulerWeight.isShutdown())) {
			schedulerWeight.shutdownNow();
			schedulerWeight = null;
		}
		deleteViews(true);
	}
	private void deleteViews(boolean no_rtb) {
		try {
			// On stop an RTB adapter and its view stay in place; only the next pick in start
			// replaces them.
			if((no_rtb==true) && (adapter instanceof RTBAdapter)){
				return;
			}
			if(adapter!=null && view!=null){
				removeAllViews();
				adapter.destroy(view);
				adapter = null;
				view = null;
			}else if(adapter!=null || view!=null){
				Log.e(TAG, "ERR deleteViews()");
			}
		} catch (Throwable t) {
			Log.e(TAG, "deleteViews() Throwable", t);
		}
	}

	void failed(int sdkid) {
		if(sdkData!=null){
			sdkData.stockOver(sdkid);
		}
		isRunning = false;
		start();
	}

	/**
	 * The stock update is posted to the UI thread, while the flag is cleared at once so the next
	 * start call makes a new pick.
	 */
	void recived(int sdkid) {
		handler.post(new Runnable() {
			public void run() {
				if(sdkData!=null){
					sdkData.stockOK(sdkid);
				}
			}
		});
		isRunning = false;
	}


	public int getSpotNo(){
		return spotNo;
	}
	public String getAdstirAppId(){
		return APP_ID;
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.i(TAG, "onAttachedToWindow");
	}

	@Override public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

}
