/*
 * ViewPager subclass that adds no behavior; both constructors pass straight through to the base
 * class.
 */
package com.mp.roundtable.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AllListViewPager extends ViewPager {

	public AllListViewPager(Context context) {
		super(context);
	}

	public AllListViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
