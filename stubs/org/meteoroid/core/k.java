/*
 * Stand-in for the Android host's accessor, which no registry serves. getActivity() returns the
 * Activity the host handed in with setActivity (under Robolectric, the test plays the host).
 */
package org.meteoroid.core;

import android.app.Activity;

public final class k {

	private static Activity activity;

	public static void setActivity(Activity a) {
		activity = a;
	}

	public static Activity getActivity() {
		return activity;
	}
}
