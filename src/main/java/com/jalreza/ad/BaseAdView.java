/*
 * Self-refreshing HTML ad view. When its window becomes visible it fetches markup from the
 * subclass's getUrl on a worker thread, wraps it with makeHTML and shows it in a WebView it
 * creates once and reuses. Each load resets adStatus and races the fetch against a ten-second
 * timer; setAdStatus accepts only the first outcome and posts onReceived or onFailed to the
 * listener on the UI thread. With a positive interval, load reschedules itself; stop shuts the
 * scheduler down and destroys the WebView. Taps open outside the view through an ACTION_VIEW
 * intent.
 */
package com.jalreza.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.jalreza.util.AdstirUtil;
import com.jalreza.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BaseAdView extends LinearLayout {

	/** タイムアウト（秒） */
	private static final int TIMEOUT = 10;
	private static final String TAG = "BaseAdView";
	/**
	 * Load outcome codes: NONE means undecided, and setAdStatus accepts only a change away from
	 * NONE.
	 */
	private static int RECEIVED = 1, FAILED = -1, NONE = 0;
	private String ua = "Android";
	private Context context;
	private Handler handler;
	private WebView wv = null;
	private AdListener listener;
	private ScheduledExecutorService service;
	/**
	 * Volatile because the fetch thread, the timer thread and the UI thread all read it.
	 */
	private volatile int adStatus = NONE;

	public BaseAdView(Context context) {
		super(context);
		this.ua = AdstirUtil.getUA(context);
		this.context = context;
		handler = new Handler();
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ua = AdstirUtil.getUA(context);
		this.context = context;
		handler = new Handler();
	}

	protected abstract String getUrl();

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Seconds between reloads; 0 turns reloading off.
	 */
	private long interval = DEFAULT_INTERVAL;
	public static final int NO_INTERVAL = 0;
	private static final int DEFAULT_INTERVAL = 60;
	private static final int MIN_INTERVAL = 30;

	public long getInterval() {
		return interval;
	}

	/**
	 * Any value other than 0 that is not above 30 becomes 30. For example, 10 or -5 give 30, while
	 * 45 stays 45.
	 */
	public void setInterval(long sec) {
		if(NO_INTERVAL == sec){
			this.interval = NO_INTERVAL;
		}else if(MIN_INTERVAL < sec) {
			this.interval = sec;
		}else if(MIN_INTERVAL < sec) {
			this.interval = sec;
		}else{
			this.interval = MIN_INTERVAL;
		}
		Log.i(TAG, "interval:" + interval);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE) {
			start();
		} else {
			stop();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void start() {
		// Both fields must be null, so a view already started does not begin a second load chain.
		// stop clears both, so the next visible event starts afresh.
		if ((service == null) && (wv == null)) {
			Log.i(TAG, "start");
			service = Executors.newScheduledThreadPool(1);
			load();
		}
	}

	private void load() {
		// stop nulls the scheduler, so a reload that was posted before stop ends here.
		if (service == null) return;

		Log.i(TAG, "load");
		// Reset so that this load's fetch or timer can set an outcome again.
		adStatus = NONE;

		final String url = getUrl();
		new Thread(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							// The timer fails the load if no outcome has arrived within TIMEOUT
							// seconds; an interrupt only cuts the wait short and the check still
							// runs.
							Thread.sleep(TIMEOUT * 1000);
						}catch(InterruptedException e){
							e.printStackTrace();
						}
						Log.d(TAG, "TIMEOUT CHECK");
						if(adStatus == NONE){
							Log.w(TAG, "TIMEOUT");
							setAdStatus(FAILED);
						}
					}
				}).start();
				final String res = getHttp(url);
				final String html =  makeHTML(res);

				// An empty body counts as failure, as does the null that getHttp returns after any
				// exception.
				if(res!=null && 0<res.length() && html!=null){
					setAdStatus(RECEIVED);
					// Checked again because the timer may already have set FAILED; in that case
					// the markup is dropped and the listener has already been told of the failure.
					if(adStatus == RECEIVED) setWebView(html);
				}else{
					setAdStatus(FAILED);
				}
			}
		}).start();

		// Each load schedules the next one, posted through the UI handler. With interval 60, a new
		// fetch starts about every 60 seconds until stop.
		if(0<interval){
			service.schedule(new Runnable() {
				public void run() {
					Log.d(TAG, "interval");
					handler.post(new Runnable() {
						@Override
						public void run() {
							load();
						}
					});
				}
			}, interval, TimeUnit.SECONDS);
		}
	}

	/**
	 * Synchronized so the fetch and timer threads cannot both set an outcome; a second call during
	 * the same load returns without notifying.
	 */
	public synchronized void setAdStatus(int jsStatus) {
		Log.d(TAG, "setAdStatus " + jsStatus);
		if(adStatus != NONE) {
			return;
		}
		adStatus = jsStatus;
		if(adStatus == RECEIVED){
			Log.i(TAG, "Loaded Ad");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener!=null) listener.onReceived(BaseAdView.this);
				}
			});
		}else if(adStatus == FAILED){
			Log.i(TAG, "No fill");
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener!=null) listener.onFailed(BaseAdView.this);
				}
			});

		}
	}

	/**
	 * Reads the whole body as UTF-8, adding a newline after each line, with connect and read
	 * timeouts of TIMEOUT seconds each. Returns null on any failure.
	 */
	private String getHttp(String url) {
		String ret = null;

		BufferedReader reader = null;
		try {
			URL url_value = new URL(url);
			URLConnection conn = url_value.openConnection();
			// The User-Agent header is set only on HTTP connections.
			if(conn instanceof HttpURLConnection){
				HttpURLConnection httpconn = (HttpURLConnection)conn;
				httpconn.setRequestProperty("User-Agent", ua);
			}
			conn.setConnectTimeout(TIMEOUT*1000);
			conn.setReadTimeout(TIMEOUT*1000);

			// データを読み込むためのBufferedReaderクラスを取得する
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuffer buf = new StringBuffer();
			// データを一行ずつ読み込む
			String str;
			while ((str = reader.readLine()) != null) {
				// HTMLソースをバッファに格納
				buf.append(str).append("\n");
			}
			ret = buf.toString();
		}catch(Exception e){
			Log.e(e);
		}finally{
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				Log.e(e);
			}
		}
		return ret;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView(final String html) {
		handler.post(new Runnable() {
			public void run() {
				// The WebView is built once and later loads replace its content; stop destroys it
				// and clears the field.
				if(wv == null) {
					wv = new WebView(context);
					try {
						// Looked up by reflection so the software layer type is set only where
						// setLayerType exists.
						Object SOFTWARE = View.class.getField("LAYER_TYPE_SOFTWARE").get(null);
						Method setLayerType = WebView.class.getMethod("setLayerType", int.class, Paint.class);
						setLayerType.invoke(wv, SOFTWARE, null);
					}catch(Exception e){
						// setLayerTypeが無い環境では何もしない
					}
					wv.getSettings().setJavaScriptEnabled(true);
					wv.getSettings().setSupportMultipleWindows(true);
					wv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					wv.setHorizontalScrollBarEnabled(false);
					wv.setBackgroundColor(getResources().getColor(android.R.color.transparent));

					wv.getSettings().setSupportZoom(true);
					wv.getSettings().setPluginsEnabled(true);
					wv.setWebViewClient(mWebViewClient);
					wv.setWebChromeClient(mWebChromeClient);
					wv.getSettings().setAppCacheEnabled(true);
					wv.getSettings().setAppCacheMaxSize(1024 * 1024);

					addView(wv);
				}
				// The fixed base URL lets relative links in the markup resolve against it.
				wv.loadDataWithBaseURL("http://adp.ad-stir.com/", html, "text/html", "UTF8", "");
			}
		});
	}

	/**
	 * The scheduler is shut down first so no further reload runs; the WebView is detached before
	 * it is destroyed.
	 */
	protected void stop() {
		Log.i(TAG, "stop");
		if ((service != null) && (!service.isShutdown())) {
			service.shutdownNow();
		}
		if(service!=null){
			service = null;
		}

		if(wv!=null){
			removeView(wv);
			wv.stopLoading();
			wv.setWebChromeClient(null);
			wv.setWebViewClient(null);
			wv.destroy();
			wv = null;
		}
	}

	/** onCreateWindowイベント　JSポップアップiFrameを捕捉 */
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
		// A new window request gets a temporary WebView carrying mWebViewClient, so that window's
		// navigation goes through shouldOverrideUrlLoading and opens outside the view. The
		// temporary view is removed and destroyed in a later handler pass.
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			Log.d(TAG, "IFRAME Click");

			try {
				if( resultMsg.obj instanceof WebView.WebViewTransport ){
					// iFrame用の新しいWebViewを作成
					final WebView iframeView = new WebView(context);
					// WebViewClientを設定 上記mWebViewClientを設定
					iframeView.setWebViewClient(mWebViewClient);

					// LinearLayoutなのでLayoutParamsを設定
					LinearLayout.LayoutParams iframeLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					iframeView.setLayoutParams( iframeLayoutParams );
					// 作成したWebViewをView上で追加
					addView(iframeView);

					// onShoulOverrideUrlLoading()コール
					WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
					transport.setWebView(iframeView);
					resultMsg.sendToTarget();

					// WebViewを閉じる
					handler.post( new Runnable() {
						public void run(){
							try {
								removeView(iframeView);
								iframeView.stopLoading();
								iframeView.setWebChromeClient( null );
								iframeView.setWebViewClient( null );
								iframeView.destroy();
							} catch (Throwable t) {
								Log.e(t);
							}
						}
					});
					return true;
				} else {
					// Returning false refuses the window when the message holds no transport.
					return false;
				}
			} catch (Throwable t) {
				Log.e(t);
			}
			return false;
		}
	};

	/** アドタップ時外部ブラウザを起動 */
	private WebViewClient mWebViewClient = new WebViewClient() {

		// Every navigation is handed to an ACTION_VIEW intent. If starting it throws, returning
		// false lets the WebView load the URL itself.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "LINK Click");

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				context.startActivity(intent);
				return true;
			} catch (Throwable t) {
				Log.e(t);
			}
			return false;
		}
	};

	private boolean center = false;
	public boolean isCenter(){
		return this.center;
	}
	public void setCenter(boolean value){
		this.center = value;
	}

	/**
	 * Wraps the response in a div inside a zero-margin page with a fixed viewport. With center
	 * set, the div's content is centered while its children keep left-aligned text. The script
	 * appends a 3px black div at 0.05 opacity one second after load and removes it a second later.
	 * A null response returns null, which load treats as failure.
	 */
	protected String makeHTML(String response){
		if(response==null) return null;

		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n");
		sb.append("<html>\n");
		sb.append("<head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		sb.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=0\" />\n");
		sb.append("<title></title>\n");
		sb.append("<style>\n");
		sb.append("html{margin:0;padding:0;}\n");
		sb.append("body{margin:0;padding:0;}\n");
		sb.append("body > div > * {vertical-align:bottom;} \n");
		if(isCenter()==true){
			sb.append("body > div {text-align:center;} \n");
			sb.append("body > div > * {text-align:left;} \n");
		}
		sb.append("</style>\n");
		sb.append("</head>\n");
		sb.append("<body>");
		sb.append("<div>");
		sb.append(response);
		sb.append("</div>");
		sb.append("<script");
		sb.append(">");
		sb.append("window.addEventListener(\"load\",function(){");
		sb.append("window.setTimeout(function(){");
		sb.append("var ele=document.createElement(\"div\");");
		sb.append("ele.style.position=\"absolute\";");
		sb.append("ele.style.top=\"0px\";");
		sb.append("ele.style.left=\"0px\";");
		sb.append("ele.style.height=\"3px\";");
		sb.append("ele.style.width=\"3px\";");
		sb.append("ele.style.background=\"black\";");
		sb.append("ele.style.opacity=\"0.05\";");
		sb.append("document.body.appendChild(ele);");
		sb.append("window.setTimeout(function(){");
		sb.append("document.body.removeChild(ele);");
		sb.append("},1000);");
		sb.append("},1000);");
		sb.append("});");
		sb.append("</");
		sb.append("script>");
		sb.append("</body>\n");
		sb.append("</html>");
		return sb.toString();
	}

}
