/*
 * Profile screen showing the signed-in user's name and photo, with rows that open the large photo,
 * three lists and the settings. The uid is read from the userinfo preferences in onResume rather
 * than onCreate. That way, coming back from settings after logging out is noticed: an empty uid
 * starts the welcome screen and finishes the parent activity, or this one when there is no parent.
 * The three list rows all open MyAskList and differ only in the title extra.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.Welcome;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 我的：头像、名字、发起的、参与的、关注的和设置。
 */
public class My extends Activity {
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	/**
	 * Set on every resume and passed on by the photo row click.
	 */
	private String uid;
	private ImageView my_photo;
	private TextView my_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my);
		PushAgent.getInstance(this).onAppStart();
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		my_photo = (ImageView) findViewById(R.id.my_photo);
		my_name = (TextView) findViewById(R.id.my_name);
		LinearLayout my_user_layout = (LinearLayout) findViewById(R.id.my_user_layout);
		RelativeLayout my_post = (RelativeLayout) findViewById(R.id.my_post);
		RelativeLayout my_part = (RelativeLayout) findViewById(R.id.my_part);
		RelativeLayout my_follow = (RelativeLayout) findViewById(R.id.my_follow);
		RelativeLayout my_set = (RelativeLayout) findViewById(R.id.my_set);
		DoClickListener listener = new DoClickListener();
		my_user_layout.setOnClickListener(listener);
		my_post.setOnClickListener(listener);
		my_part.setOnClickListener(listener);
		my_follow.setOnClickListener(listener);
		my_set.setOnClickListener(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		// 设置中退出登录后回到欢迎页
		if (uid.equals("")) {
			startActivity(new Intent(this, Welcome.class));
			// When this activity is embedded in a parent, finishing the parent closes the
			// containing screen as well, not only this one.
			Activity host = getParent() != null ? getParent() : this;
			host.finish();
			return;
		}
		my_name.setText(sp.getString("username", ""));
		// Refreshed on every resume; the photo URL is built from uid at the middle size, and a
		// bitmap already in the memory cache shows at once.
		imageLoader.loadImage(commonUtil.getImageUrl(uid, "middle"), my_photo, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class DoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			case R.id.my_user_layout:
				i = new Intent(My.this, MyBigPhoto.class);
				i.putExtra("uid", uid);
				startActivity(i);
				break;
			case R.id.my_post:
				startList("发起的");
				break;
			case R.id.my_part:
				startList("参与的");
				break;
			case R.id.my_follow:
				startList("关注的");
				break;
			case R.id.my_set:
				startActivity(new Intent(My.this, Set.class));
				break;
			default:
				break;
			}
		}

		/**
		 * Shared by the three list rows; the Chinese label is passed unchanged as the title extra.
		 */
		private void startList(String title) {
			Intent i = new Intent(My.this, MyAskList.class);
			i.putExtra("title", title);
			startActivity(i);
		}
	}
}
