/*
 * Static initialize hook for an activity; its body does nothing.
 */
package com.mp.roundtable.strings;

import android.app.Activity;

public class ActivityStartupInitializerE {
	public static void initialize(Activity activity) {
	}
}
