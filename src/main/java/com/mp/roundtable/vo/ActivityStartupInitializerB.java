/*
 * Offers a static initialize hook for an activity, but its body does nothing, so calling it has no
 * effect.
 */
package com.mp.roundtable.vo;

import android.app.Activity;

public class ActivityStartupInitializerB {
	public static void initialize(Activity activity) {
	}
}
