/*
 * Shows a rotating progress image whose animation runs only while the view is visible. The
 * constructor sets the image and starts the rotation when the inflated view begins visible, and
 * each later visibility change either starts it again or clears it.
 */
package com.mp.roundtable.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mp.roundtable.R;

/**
 * 页面加载时显示的旋转进度图，隐藏时停止动画。
 */
public class EasyProgress extends ImageView {

	public EasyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.progress_image);
		if (getVisibility() == VISIBLE) {
			startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_image_anim));
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == VISIBLE) {
			// A freshly loaded animation is started on every show, so hiding and showing again
			// restarts the rotation from its first frame.
			startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_image_anim));
		} else {
			clearAnimation();
		}
	}
}
