/*
 * Static initialize hook for an activity; its body does nothing.
 */
package com.mp.roundtable.chunks;

import android.app.Activity;

public class ActivityStartupInitializerA {
	public static void initialize(Activity activity) {
	}
}
