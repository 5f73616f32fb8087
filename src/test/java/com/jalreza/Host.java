/*
 * Drives the library's views under Robolectric. show and visible put content in a window, tell the
 * view root the app is visible and drain the main looper. await keeps draining the main looper,
 * sleeping briefly between passes so background threads can post, until a condition holds or 15 s
 * pass. shown finds, depth first, the HTML a WebView was loaded with.
 */
package com.jalreza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's part around the library under Robolectric: a window the window manager makes
 * visible, and the main looper running what background threads post to it.
 */
public final class Host {

	private Host() {}

	/** Shows the view as the activity's content in a visible window. */
	public static void show(Activity activity, View view) {
		activity.setContentView(view);
		visible(activity);
	}

	/** Makes the activity's window visible, as the window manager does on a device. */
	public static void visible(Activity activity) {
		// The decor view's parent is the view root; dispatchAppVisibility is called on it by
		// reflection with true.
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
				ClassParameter.from(boolean.class, true));
		// Idling runs the callbacks that the visibility change posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; fails after 15 s. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Draining before the check lets posted callbacks run first, so a condition that
			// already holds returns without sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The 20 ms pause gives worker threads time to finish and post back; an interrupt
				// fails the wait.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The HTML the first WebView in the view shows, or null. */
	public static String shown(View view) {
		if (view instanceof WebView) {
			// Only HTML passed to loadDataWithBaseURL is seen; a WebView loaded any other way
			// reads as null.
			return shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? null
					: shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
		}
		if (view instanceof ViewGroup) {
			// Children are searched in order, and the first one with HTML wins.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String html = shown(((ViewGroup) view).getChildAt(i));
				if (html != null) {
					return html;
				}
			}
		}
		return null;
	}
}
