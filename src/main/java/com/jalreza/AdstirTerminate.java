/*
 * Sends the collected view report on a background thread. init first checks connectivity and, if a
 * network is available, starts an AsyncTask whose doInBackground calls ViewCounter.postReport. The
 * constructor only calls init.
 */
package com.jalreza;

import android.content.Context;
import android.os.AsyncTask;

import com.jalreza.logic.ViewCounter;
import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

/**
 * Adstir SDK 終了クラス。<br>
 * 集計結果をバックグラウンドで送信する
 */
public class AdstirTerminate {

	private static final String TAG = "Terminate";

	static public void init(Context context) {
		try {
			// With no connection nothing is queued, so no report is sent for this call.
			if (!AdstirUtil.networkStateCheck(context)) {
				Log.d(TAG, "Netowok is Not connect");
				return;
			}
			AsyncTask<Void, Void, Void> noticeOfResultsTask = new AsyncTask<Void, Void, Void>() {
				/**
				 * Override this method to perform a computation on a background
				 * thread. The specified parameters are the parameters passed to
				 * {@link #execute} by the caller of this task.
				 * <p>
				 * This method can call {@link #publishProgress} to publish
				 * updates on the UI thread.
				 *
				 * @param params
				 *            The parameters of the task.
				 * @return A result, defined by the subclass of this task.
				 * @see #onPreExecute()
				 * @see #onPostExecute
				 * @see #publishProgress
				 */
				@Override
				protected Void doInBackground(Void... params) {
					Log.d(TAG, "doInBackground");
					// Runs off the calling thread, so posting the report does not block the
					// caller.
					ViewCounter.postReport();
					return null;
				}
			};
			noticeOfResultsTask.execute();
			Log.d(TAG, "notifiedSelectAdResults.");
		} catch (final NumberFormatException e) {
			Log.e(TAG, "Convert Integer reportSpotNoKey", e);
		}
	}

	public AdstirTerminate(Context context) {
		init(context);
	}

}
