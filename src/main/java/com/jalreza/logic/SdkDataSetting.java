/*
 * Fetches per-app ad network settings as JSON, stores them on SdkData entries keyed by network id,
 * and picks the next network to show. configGet has to run first: until it loads data SdkDatas is
 * null, and activeNetwork, chooseSdk, getOption and get return 0 or null. Each entry carries an
 * option map, a weight, a priority and a status flag, which stockOver and stockOK switch off and
 * on. chooseSdk draws among entries whose status is true, by weight if any has a positive weight,
 * otherwise by lowest priority. The HTTP helper tries up to three times and inflates gzip bodies.
 */
package com.jalreza.logic;

import android.app.Activity;

import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkDataSetting {

	private static final String TAG = "SdkDataSetting";
	/**
	 * 200 -> OK
	 */
	private static final int HTTP_OK = 200;
	/**
	 * リトライ回数
	 */
	private static final int RETRY = 3;
	/**
	 * ネットワークタイムアウト
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * 一覧たち
	 */
	private Map<Integer, SdkData> SdkDatas;

	/**
	 * 広告サイズ
	 */
	private int width;
	private int height;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns leaving all state untouched when the network check fails or every request attempt
	 * fails, so earlier settings stay in effect.
	 */
	public void configGet(Activity act, String app_id, int spotNo) {

		// net状態検査
		if (!AdstirUtil.networkStateCheck(act)) {
			Log.d(TAG,"Netowok is Not connect");
			return;
		}

		// URL作成
		StringBuilder reqUrlSb = new StringBuilder();
		reqUrlSb.append("http://api.banner-network.example/sc/");
		// app_id
		reqUrlSb.append("?app_id=").append(app_id);
		// spot_no
		if (spotNo != 0) {
			reqUrlSb.append("&ad_spot_no=").append(spotNo);
		}
		// ver
		reqUrlSb.append("&ver=").append(AdstirUtil.ADSTIR_SDK_VERSION);
		// locale
		reqUrlSb.append("&locale=").append(Locale.getDefault().toString());

		// 通信
		String httpRes = SdkDataSetting.httpGet(reqUrlSb.toString());
		if (httpRes == null) {
			return;
		}

		// jsonパース
		try {
			JSONObject json = new JSONObject(httpRes);

			// 広告Viewの横幅・縦幅サイズ
			if ( json.has("width") && json.has("height") ) {
				width = json.getInt("width");
				height = json.getInt("height");
			} else {
				width = 320;
				height = 50;
			}

			// A missing data key throws JSONException, which clears SdkDatas; an empty array
			// leaves the previous map in place.
			JSONArray datas = json.getJSONArray("data");
			int dataCount = datas.length();
			if (dataCount != 0) {
				// 保存先初期化
				SdkDatas = AdstirUtil.createSdkDatas();
				for (int i = 0; i < dataCount; i++) {
					JSONObject data = datas.getJSONObject(i);
					String sdkIdString = data.getString("id");
					int sdkId;
					try {
						sdkId = Integer.parseInt(sdkIdString);
					} catch (NumberFormatException e) {
						// Entries with a non-numeric id are skipped, and ids not in the map are
						// dropped by the null check below.
						continue;
					}
					SdkData sdkData = SdkDatas.get(sdkId);
					if (sdkData != null) {
						// param
						JSONObject param = data.getJSONObject("param");
						Map<String,String> option = new HashMap<String,String>();
						Iterator<?> iterator = param.keys();
						while (iterator.hasNext()) {
							String name = (String) iterator.next();
							String value = param.getString(name);
							option.put(name, value);
						}
						sdkData.setOption(option);
						// status ends true if weight or priority parsed, e.g. weight "abc" with
						// priority "5" gives weight 0, priority 5 and status true; a failed
						// priority becomes Integer.MAX_VALUE, outside chooseSdk's 1 to 100 range.
						boolean status = false;
						// weight
						try {
							sdkData.setWeight( Integer.parseInt( data.getString("weight") ) );
							status = true;
						} catch ( Exception e ) {
							sdkData.setWeight(0);
						}
						// priority
						try {
							sdkData.setPriority( Integer.parseInt( data.getString("priority") ) );
							status = true;
						} catch ( Exception e ) {
							sdkData.setPriority(Integer.MAX_VALUE);
						}
						sdkData.setStatus(status);
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			SdkDatas = null;
		}

		return;
	}

	public int activeNetwork() {
		if (SdkDatas == null) {return 0;}

		// 枠のチェック
		int count = 0;
		for (SdkData sdkData : SdkDatas.values()) {
			if (sdkData.getStatus()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Marks a network unavailable so chooseSdk skips it until stockOK sets it back; unknown ids
	 * are ignored.
	 */
	public void stockOver(int sdkId) {

		if (SdkDatas == null) {return;}
		SdkData sdkData = SdkDatas.get(sdkId);
		if (sdkData == null) {return;}
		Log.d(TAG, "StockOver " + sdkData.networkName);
		sdkData.setStatus(false);
	}

	public void stockOK(int sdkId) {

		if (SdkDatas == null) {return;}
		SdkData sdkData = SdkDatas.get(sdkId);
		if (sdkData == null) {return;}
		sdkData.setStatus(true);
	}

	/**
	 * Returns 0 when nothing is loaded or nothing qualifies; candidates must pass check() and have
	 * status true, and a positive weight puts an entry in the weighted pool even if it also has a
	 * priority.
	 */
	public int chooseSdk() {

		int retID = 0;
		String retName = "";
		if (SdkDatas == null) {return 0;}

		int weightMAX = 0;
		List<SdkData> weightList = new ArrayList<SdkData>();
		List<SdkData> priorityList = new ArrayList<SdkData>();

		// テーブル走査
		for(SdkData sdkData : SdkDatas.values()) {
			if ( sdkData != null && sdkData.check() ) {
				Log.d(TAG,"StockOverCheck " + sdkData.networkName + " = " + sdkData.getStatus());
				if (sdkData.getStatus()) {
					if ( sdkData.getWeight() > 0 ) {
						// weight指定
						weightMAX = sdkData.getWeight() + weightMAX;
						weightList.add(sdkData);
					} else if ( ( 0 < sdkData.getPriority() ) && ( sdkData.getPriority() <= 100 ) ){
						// priority指定
						priorityList.add(sdkData);
					}
				}
			}
		}

		if(weightList.size() > 0) {
			Log.d(TAG, "select with weight.");
			// weightを使う。
			Random rand = new Random();
			// Weights 30 and 70, in the map's iteration order, give weightMAX 100 and randint 0 to
			// 99; randint 45 minus 30 leaves 15, minus 70 leaves -55, so the second entry wins.
			int randint = rand.nextInt(weightMAX);
			for (Iterator<SdkData> i = weightList.iterator(); i.hasNext();) {
			    SdkData sdk = i.next();
			    randint = randint - sdk.getWeight();
				retID = sdk.networkID;
				retName = sdk.networkName;
			    if (randint < 0) {
				    break;
			    }
			}
		} else if (priorityList.size() > 0) {
			Log.d(TAG, "select with priority.");
			// queueを使う。
			int minpriority = Integer.MAX_VALUE;
			for (Iterator<SdkData> i = priorityList.iterator(); i.hasNext();) {
			    SdkData sdk = i.next();
				if (minpriority > sdk.getPriority()) {
					minpriority = sdk.getPriority();
					retID = sdk.networkID;
					retName = sdk.networkName;
				}
			}
		} else {
			Log.d(TAG, "select target sdk is none.");
			retID = 0;
		}
		Log.d(TAG, "selected sdk " + retName);
		return retID;
	}

	public Map<String,String> getOption(int sdkId) {
		if (SdkDatas == null) {return null;}
		SdkData sdkData = SdkDatas.get(sdkId);
		if (sdkData == null) {return null;}
		return sdkData.getOption();
	}

	public SdkData get(int sdkId) {
		if (SdkDatas == null) {return null;}
		return SdkDatas.get(sdkId);
	}

	/**
	 * Returns the body of the first 200 response, or null after three failed attempts, each with
	 * 5000 ms connect and read timeouts.
	 */
	private static String httpGet(String reqUrl) {

		String ret = null;
		DefaultHttpClient client = null;
		try {
			// クライアント作成
			client = new DefaultHttpClient();
			// タイムアウト
			HttpConnectionParams.setConnectionTimeout(client.getParams(), SdkDataSetting.TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), SdkDataSetting.TIMEOUT);
			// retry number
			for (int retrycount = 0; retrycount < SdkDataSetting.RETRY; retrycount++) {
				HttpEntity entity = null;
				try {
					Log.i(TAG, reqUrl);
					// リクエストの送信
					HttpGet request = new HttpGet(reqUrl);
					// gzip is requested, and GzipDecompressingEntity inflates the body only when
					// the response's Content-Encoding names gzip.
					request.setHeader("Accept-Encoding", "gzip");
					HttpResponse response = client.execute(request);
					// レスポンス作成
					int responseCode = response.getStatusLine().getStatusCode();
					if (responseCode == SdkDataSetting.HTTP_OK) {
						Log.i(TAG, "requestOK");
						entity = new GzipDecompressingEntity(response.getEntity());
						ret = EntityUtils.toString(entity);
						// break skips the retry log below, and the finally block still consumes
						// the entity first.
						break;
					}
					// A non-200 body is kept only so the finally block can consume it and release
					// the connection before the next attempt.
					entity = response.getEntity();
					Log.e(TAG, "HttpResponse " + responseCode);
				} catch (IOException e) {
					Log.e(TAG, "Failed HttpRequest. ", e);
				} catch (Exception e) {
					Log.e(TAG, "Exception ", e);
				} finally {
					try {
						if (entity != null) {
							entity.consumeContent();
						}
					} catch (IOException e) {
						Log.e(TAG, "IOException ", e);
					} catch (Exception e) {
						Log.e(TAG, "Exception ", e);
					}
				}

				Log.e(TAG, "retry " + (retrycount+1));
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
		} finally {
			try {
				if (client != null) {
					// Shutting down the connection manager closes the client's connections after
					// the last attempt, whatever the outcome.
					client.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception ", e);
			}
		}
		return ret;
	}

	/**
	 * This checks gzip
	 */
	public static boolean isGzip(HttpEntity entity) {
		Header ceheader = entity.getContentEncoding();
		if (ceheader != null) {
			HeaderElement[] codecs = ceheader.getElements();
			for (int i = 0; i < codecs.length; i++) {
				if (codecs[i].getName().equalsIgnoreCase("gzip")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This wrapper is for gzip.
	 */
	private static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		public InputStream getContent() throws IOException, IllegalStateException {
			InputStream wrappedin = wrappedEntity.getContent();
			if (SdkDataSetting.isGzip(wrappedEntity)) {
				return new GZIPInputStream(wrappedin);
			} else {
				return wrappedin;
			}
		}

		/**
		 * Reports the length as unknown for gzip bodies, because the header length counts
		 * compressed bytes, not the inflated stream.
		 */
		public long getContentLength() {
			if (SdkDataSetting.isGzip(wrappedEntity)) {
				return -1;
			} else {
				return wrappedEntity.getContentLength();
			}
		}
	}
}
