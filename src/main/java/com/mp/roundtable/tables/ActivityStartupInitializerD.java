/*
 * Static initialize hook for an activity; its body does nothing.
 */
package com.mp.roundtable.tables;

import android.app.Activity;

public class ActivityStartupInitializerD {
	public static void initialize(Activity activity) {
	}
}
