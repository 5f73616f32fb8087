/*
 * Static helpers: a table from ad network IDs to SdkData entries, a connectivity check, an IPv4
 * lookup, a per-install identifier kept in app storage, a cached WebView user agent, and
 * URI-component escaping. The fields sID and ua are process-wide caches that stay null until their
 * getter first succeeds. Later calls reuse the cached values.
 */
package com.jalreza.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalreza.logic.SdkData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AdstirUtil {
	
	/**
	 * Network IDs are not contiguous. They serve as keys of the map built by createSdkDatas.
	 */
	public static final int NETWORK_ADMOB = 2;
	public static final int NETWORK_ADLANTIS = 5;
	public static final int NETWORK_ADSTIR = 7;
	public static final int NETWORK_NEND = 9;
	public static final int NETWORK_I_MOBILE = 10;
	public static final int NETWORK_AMOAD = 12;
	public static final int NETWORK_MEDIBA_AD = 26;
	public static final int NETWORK_RTB = 27;
	public static final int NETWORK_INMOBI = 15;
	public static final int NETWORK_FORMULA = 29;
	public static final int NETWORK_ADVISION = 28;
	public static final int NETWORK_ADPAPRI2 = 42;
	public static final int NETWORK_BYPASSCLICK = 44;
    public final static int requestAdRetryNum = 3;
    public static final String ADSTIR_SDK_VERSION = "1.5.3";
    private static final String INSTALLATION = "ADSTIR_UIID";
	
	@SuppressLint("UseSparseArrays")
	public static final Map<Integer/*NetworkID*/,SdkData> createSdkDatas(){
		return new HashMap<Integer,SdkData>(){

			private static final long serialVersionUID = 1L;
			{
				this.put(new SdkData("AdStir RTB"    , AdstirUtil.NETWORK_RTB, "com.jalreza.adapters.RTBAdapter"			  , null				  , null));
				this.put(new SdkData("AdStir AdServer"    , AdstirUtil.NETWORK_ADSTIR, "com.jalreza.adapters.AdServerAdapter"			  	, null				  , null));
				this.put(new SdkData("Google AdMob" , AdstirUtil.NETWORK_ADMOB , "com.jalreza.adapters.AdMobAdapter"          , "com.google.ads.AdView"           , null));
				this.put(new SdkData("AdLantis"           , AdstirUtil.NETWORK_ADLANTIS, "com.jalreza.adapters.AdLantisAdapter"         , "jp.adlantis.android.AdlantisView", null));
				this.put(new SdkData("nend"     , AdstirUtil.NETWORK_NEND, "com.jalreza.adapters.NendAdapter"			  , "net.nend.android.NendAdView"	  , null));
				this.put(new SdkData("AMoAd"     , AdstirUtil.NETWORK_AMOAD, "com.jalreza.adapters.AMoAdAdapter"			  , "jp.co.cyberagent.AMoAdView"	  , null));
				this.put(new SdkData("i-mobile", AdstirUtil.NETWORK_I_MOBILE, "com.jalreza.adapters.I_MobileAdapter"		  , "jp.co.imobile.android.AdView"	  , null));
				this.put(new SdkData("mediba", AdstirUtil.NETWORK_MEDIBA_AD, "com.jalreza.adapters.MedibaAdAdapter"		  , "mediba.ad.sdk.android.openx.MasAdView" , null));
				this.put(new SdkData("InMobi"     			  								, AdstirUtil.NETWORK_INMOBI, "com.jalreza.adapters.InMobiAdapter"			  , "com.inmobi.androidsdk.IMAdView"						  , null));
				this.put(new SdkData("AdPapri2"     			  								, AdstirUtil.NETWORK_ADPAPRI2, "com.jalreza.adapters.AdPapri2Adapter"			  , null , null));
				this.put(new SdkData("AdVision"     			  								, AdstirUtil.NETWORK_ADVISION, "com.jalreza.adapters.AdVisionAdapter"			  , "com.yicha.android.ads.AdVision"						  , null));
				this.put(new SdkData("Formula"     										, AdstirUtil.NETWORK_FORMULA, "com.jalreza.adapters.FormulaAdapter"			  , "jp.formulas.FormulaView"						  , null));
				this.put(new SdkData("BypassClick"     										, AdstirUtil.NETWORK_BYPASSCLICK, "com.jalreza.adapters.BypassClickAdapter"			  , null						  , null));
			}
			
			// Keys each entry by its own networkID, so an entry repeating an ID would replace the
			// earlier one.
			private void put(SdkData adata){
				this.put(adata.networkID, adata);
			}
		};
	}
	// check NetworkConnection is active or not
	public final static boolean networkStateCheck(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network, and the method reports false just as for
		// a network that is present but not connected.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null) {
			return false;
		} else if (info.isConnected()) {
			return true;
		}
		return false;
	}
	
	public final static int ENABLE = 1;
	public final static int DISABLE = 0;
	
	public final static int ONE_HOUR_SECOND = 3600;
	/**
	 * 30 * 60 = 1800 seconds, half of ONE_HOUR_SECOND.
	 */
	public final static int UPDATE_WEIGHTS_SECOND = 30 * 60;
	public final static String DELIMITER = ":delimiter:";
	
	// Urls
	public final static String ADSTIR_DOMAIN = "http://api.sdkserver.example/";
	public final static String ADSTIR_REPORT = ADSTIR_DOMAIN + "report/";
	public final static String ADSTIR_SDKCONFIG = ADSTIR_DOMAIN + "sc/";
	
	
	/**
	 * Cache for getUIID. Because the method is synchronized, concurrent first calls cannot create
	 * two different identifiers.
	 */
	private static String sID = null;
    public synchronized static final String getUIID(Context context) {
        if (sID == null) {  
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // On first run a random UUID is generated and written, so later runs, and later
                // processes, read back the same value.
                if (!installation.exists()){
		         FileOutputStream out = new FileOutputStream(installation);
		         sID = UUID.randomUUID().toString();
		         out.write(sID.getBytes());
		         out.close();
                } else {
                	RandomAccessFile f = new RandomAccessFile(installation, "r");
                	// Reads the whole file. Both the write and this read use the platform default
                	// charset, so the UUID text survives the round trip.
                	byte[] bytes = new byte[(int)f.length()];
                	f.readFully(bytes);
                	f.close();
                	sID = new String(bytes);
                }
            } catch (Exception e) {
            	// On any I/O failure the caller gets null, and sID stays null so the next call
            	// tries again.
            	sID = null;
            }
        }
        return sID;
    }
    
	/**
	 * Returns the first address, in interface enumeration order, that is 4 bytes long and is not
	 * loopback, wildcard, multicast or link-local. If enumeration throws or nothing qualifies, it
	 * returns 127.0.0.1.
	 */
	public final static String getIPv4(){
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();	
			while(nis.hasMoreElements()){
				NetworkInterface ni = nis.nextElement();	
				Enumeration<InetAddress> inas = ni.getInetAddresses();
				while(inas.hasMoreElements()){
					InetAddress ina = inas.nextElement();	
					if(ina.getAddress().length == 4 
							&&!ina.isLoopbackAddress() 	// not a loopback address
							&&!ina.isAnyLocalAddress() 	// not the wildcard address
							&&!ina.isMulticastAddress() 	// not a multicast address
							&&!ina.isLinkLocalAddress()) 	// not a link-local address
					{
				        return ina.getHostAddress();	
					}
				}
			}
		} catch (Exception e) {
		}
		final String DEFAULT_LOOPBACK_ADDRESS = "127.0.0.1";
		return DEFAULT_LOOPBACK_ADDRESS;
	}
	
	private AdstirUtil(){}
	
	private static String ua =null;
    public static String getUA(Context ctx)
    {
        // A WebView is created only on the first call. Later calls return the cached string even
        // when given a different Context.
        if(ua == null) {
            WebView web = new WebView(ctx);
            WebSettings settings = web.getSettings();
            ua = settings.getUserAgentString();
        }
        return ua;
    }
	
    static public String encodeURIComponent(String s) {
        String result = null;

        try {
            // URLEncoder does form encoding, and these replacements turn its output into
            // encodeURIComponent-style escaping. For example, "a b(c)!" first becomes
            // "a+b%28c%29%21" and then "a%20b(c)!". A literal "+" in the input is already "%2B" at
            // that point, so the "+" replacement only affects encoded spaces.
            result = URLEncoder.encode(s, "UTF-8")
                 .replaceAll("\\%28", "(")
                 .replaceAll("\\%29", ")")
                 .replaceAll("\\+", "%20")
                 .replaceAll("\\%27", "'")
                 .replaceAll("\\%21", "!")
                 .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so in practice this fallback does not run. If it did, the
            // input would be returned unescaped.
            result = s;
        }

        return result;
    }
}
