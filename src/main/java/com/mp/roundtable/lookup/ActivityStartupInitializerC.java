/*
 * Static initialize hook for an activity; its body does nothing.
 */
package com.mp.roundtable.lookup;

import android.app.Activity;

public class ActivityStartupInitializerC {
	public static void initialize(Activity activity) {
	}
}
