/*
 * Starts an AdNetworkServer over stubs/data and runs ExampleActivity under Robolectric. It waits
 * until both banners show HTML, then prints each child's class and its ad body. It then destroys
 * the activity, whose onDestroy sends the report, and waits for that report before stopping the
 * server.
 */
package com.jalreza.example;

import android.view.View;
import android.view.ViewGroup;

import com.jalreza.AdstirView;
import com.jalreza.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import adnetwork.AdNetworkServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad network and its example data
 * (stubs/data), and prints what each view shows and the report the stand-in received.
 * Not a test: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		AdNetworkServer server = new AdNetworkServer(new File("stubs/data"));
		try {
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
			ExampleActivity activity = controller.get();
			// Host.visible marks the window visible and drains the main looper before the wait
			// starts.
			Host.visible(activity);
			// Both children must exist and each must hold a WebView loaded with HTML; otherwise
			// the wait fails after 15 s.
			Host.await(() -> activity.layout.getChildCount() == 2
					&& Host.shown(activity.layout.getChildAt(0)) != null && Host.shown(activity.layout.getChildAt(1)) != null);
			for (int i = 0; i < activity.layout.getChildCount(); i++) {
				View view = activity.layout.getChildAt(i);
				String name = view.getClass().getSimpleName();
				if (view instanceof AdstirView) {
					// For an AdstirView the name also gives the adapter's view inside it, such as
					// an AdServerView.
					name += " > " + ((ViewGroup) view).getChildAt(0).getClass().getSimpleName();
				}
				String html = Host.shown(view);
				// The slice runs from the first <div> up to the first <script, so the example data
				// must produce a <div> before any script tag.
				System.out.println(name + " shows: " + html.substring(html.indexOf("<div>"), html.indexOf("<script")).replace("\n", ""));
			}
			// Destroying runs ExampleActivity.onDestroy, which calls AdstirTerminate.init; the
			// next wait holds until that report arrives.
			controller.pause().stop().destroy();
			Host.await(() -> !server.reports.isEmpty());
		} finally {
			// The server is stopped in finally, so a timed-out wait still releases it.
			server.stop();
		}
	}
}
