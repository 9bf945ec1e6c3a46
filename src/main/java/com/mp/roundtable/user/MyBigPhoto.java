/*
 * Shows one user's large avatar on its own screen. The "uid" extra goes to commonUtil.getImageUrl
 * with size "big", and ImageLoader draws that image into a view whose height is set to the screen
 * width in pixels. A tap on the root layout or the back key closes the screen with a fade-out pair
 * of animations.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mp.roundtable.R;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MyBigPhoto extends Activity {

	private CommonUtil commonUtil;
	private ImageLoader imageLoader;

	private ImageView my_big_photo_image;
	private RelativeLayout my_big_photo_layout;

	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_big_photo);
		overridePendingTransition(R.anim.alpha_none_have,
				R.anim.alpha_have_have);

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen width in pixels, for example 1080 on a 1080×1920 display; it becomes the image
		// height below.
		int width = dm.widthPixels;

		my_big_photo_image = (ImageView) findViewById(R.id.my_big_photo_image);

		// 设置imageView的高度为屏幕宽度
		ViewGroup.LayoutParams p = my_big_photo_image.getLayoutParams();
		p.height = width;
		
		uid = getIntent().getStringExtra("uid");

		imageLoader.loadImage(commonUtil.getImageUrl(uid, "big"),
				my_big_photo_image, true);

		my_big_photo_layout = (RelativeLayout) findViewById(R.id.my_big_photo_layout);

		// The listener sits on the whole layout, not only the image, so a tap on the empty area
		// around the photo also closes the screen.
		my_big_photo_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyBigPhoto.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.alpha_have_none);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.alpha_have_none);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
