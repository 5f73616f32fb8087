/*
 * Counts ad impressions in a static map keyed by app id, spot and the start of the current UTC
 * day, with one count per network id, and sends the totals to a report endpoint. accsess only
 * increments counts, under a lock on the map. postReport, under the same lock, turns each key's
 * counts into a JSON body and replaces that key's value with null. It then posts one form request
 * per key outside the lock, so counting can continue while reports are sent.
 */
package com.jalreza.logic;

import android.annotation.SuppressLint;
import android.os.Build;

import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCounter {
	private ViewCounter() {}
	/**
	 * Keys whose value postReport set to null stay in the map; accsess treats null like a missing
	 * key and starts a new inner map.
	 */
	private static Map<String, Map<Integer,Integer>> counter = new HashMap<String, Map<Integer,Integer>>();
	private static final String TAG = "NoticeOfResults";
	private static final int HTTP_OK = 200;
	private static final String ua_format = "Android_app_%s_%d";
	private static final String UA_DEFAULT = "Android_app";

	@SuppressLint("UseSparseArrays")
	public static void accsess(String appid,int spot,int sdkid) {
		synchronized (counter) {
			// Truncates to the start of the UTC day in epoch seconds, e.g. 200,000,000 ms becomes
			// 200,000 s, day 2, then 172,800, so every access on one day shares a key.
			long d = (new Date()).getTime();
			d = d / 1000;
			d = d / 60 / 60 / 24;
			long unixtime = d * 60 * 60 * 24;
			String key = appid + ":" + String.valueOf(spot) + ":" + String.valueOf(unixtime);
			Map<Integer,Integer> sdkidMap = counter.get(key);
			if (sdkidMap==null) {
				sdkidMap = new HashMap<Integer,Integer>();
				counter.put(key, sdkidMap);
			}
			int impression = sdkidMap.get(sdkid)==null?0:sdkidMap.get(sdkid);
			impression++;
			sdkidMap.put(sdkid, impression);
		}
	}
	public static void postReport() {
		Map<String,String> postdatas = new HashMap<String,String>();
		String ver;
		synchronized (counter) {
			for (Map.Entry<String, Map<Integer,Integer>> entry : counter.entrySet()) {
				if( entry.getKey()==null ){
					continue;
				}
				if( entry.getValue()==null ){
					continue;
				}
				// Builds {"data":[{"sdk_id":"3","impression":"12"}, ...]}, with both numbers
				// written as strings.
				JSONObject bodyMap = new JSONObject();
				JSONArray dataArray = new JSONArray();
				for (Map.Entry<Integer, Integer> sdkidEntry : entry.getValue().entrySet()) {
					try {
						if( sdkidEntry.getKey()==null ){
							continue;
						}
						if( sdkidEntry.getValue()==null ){
							continue;
						}
						JSONObject jBody = new JSONObject();
						jBody.put("sdk_id", sdkidEntry.getKey().toString());
						jBody.put("impression", sdkidEntry.getValue().toString());
						dataArray.put(jBody);
					} catch (JSONException e) {
						Log.e(TAG, "JSONException", e);
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);
					}
				}
				try {
					bodyMap.put("data", dataArray);
				} catch (JSONException e) {
					Log.e(TAG, "JSON Save Data Exception", e);
				}
				postdatas.put(entry.getKey(), bodyMap.toString());
				// Replacing the value rather than removing the key changes no structure of the map
				// during iteration, so the loop stays valid; the counts now exist only in
				// postdatas.
				counter.put(entry.getKey(), null);
			}
			ver = AdstirUtil.ADSTIR_SDK_VERSION;
		}
		// ua
		String ua;
		try {
			// The model name is URL-encoded, e.g. model "A B" on SDK 30 gives Android_app_A+B_30;
			// any exception falls back to plain Android_app.
			ua = String.format(ua_format, URLEncoder.encode(android.os.Build.MODEL, "UTF-8"), android.os.Build.VERSION.SDK_INT);
		} catch (Exception e) {
			ua = UA_DEFAULT;
		}
		for (Map.Entry<String, String> postdata : postdatas.entrySet()) {
			// Splits the key back into app id, spot and day in the order accsess joined them.
			String[] strings = postdata.getKey().split(":");
			String appid = strings[0];
			String spot = strings[1];
			String unixtime = strings[2];
			String json = postdata.getValue();
			// Each key gets its own client with 2000 ms timeouts, shut down after its single post.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpparams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpparams, 2000);
			HttpConnectionParams.setSoTimeout(httpparams, 2000);
			HttpPost request	= new HttpPost("http://api.banner-network.example/report/");
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("Content-Type"	, "application/json; charset=UTF-8" ));

			params.add(new BasicNameValuePair("data"		, json ));
			params.add(new BasicNameValuePair("date"		, unixtime ));
			params.add(new BasicNameValuePair("ver"			, ver) );
			params.add(new BasicNameValuePair("app_id"		, appid ));
			params.add(new BasicNameValuePair("ua"			, ua));
			// ad_spot_no is sent only for a spot other than "0" or empty.
			if( !(spot==null || spot.equals("0") || spot.equals("")) ) {
				params.add(new BasicNameValuePair("ad_spot_no"	, spot ));
			}
			try {
				Log.i(TAG, "Report send");
				Log.d(TAG, params.toString());
				request.setEntity( new UrlEncodedFormEntity(params,"UTF-8") );
				HttpResponse response = client.execute(request);
				int responseCode = response.getStatusLine().getStatusCode();
				// A non-200 reply or an exception is only logged; the counts were cleared from the
				// map above, so they are not sent again.
				if (responseCode != HTTP_OK) {
					Log.e(TAG, "Report API Error. response code=" + responseCode);
				}
			} catch (Exception e) {
				Log.e(TAG, "Report API Exception", e);
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
