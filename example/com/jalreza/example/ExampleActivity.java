/*
 * Builds a vertical layout holding an AdstirView for app id EXAMPLE, spot 1, and then requests a
 * banner from the bypass-click custom event with server parameter media,spot. The banner it
 * delivers is appended below the AdstirView. On destroy the activity is handed to
 * AdstirTerminate.init. The layout field is package-visible so ExampleRun can wait for both
 * children and read them.
 */
package com.jalreza.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.jalreza.AdstirTerminate;
import com.jalreza.AdstirView;
import com.jalreza.bpc.BypassClickMediationAdapter;

/**
 * An app's screen: a mediation banner, and a banner that AdMob gets from one of the custom events.
 */
public class ExampleActivity extends Activity {

	LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new AdstirView(this, "EXAMPLE", 1));
		setContentView(layout);

		// AdMob's part: it calls the custom event named in its mediation settings and shows what it receives
		new BypassClickMediationAdapter().requestBannerAd(new CustomEventBannerListener() {
			public void onReceivedAd(View view) {
				// The received banner becomes the second child, after the AdstirView; ExampleRun
				// waits for exactly two children.
				layout.addView(view);
			}
			public void onFailedToReceiveAd() {
				// With no ad the layout keeps only the AdstirView, so ExampleRun's wait for two
				// children would time out.
				Log.w("ExampleActivity", "no ad from the custom event");
			}
		}, this, "BypassClick", "EXAMPLE,3", new AdSize(), new MediationAdRequest(), null);
	}

	@Override
	protected void onDestroy() {
		// In AdstirTerminateTest, init posts the impression counts ViewCounter gathered, so
		// closing the screen sends this screen's counts.
		AdstirTerminate.init(this);
		super.onDestroy();
	}
}
