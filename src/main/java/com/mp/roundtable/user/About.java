/*
 * Shows an about screen with the version from MyApplication.localVersionName and slides in from
 * the right on open. Both the back arrow and the back key close it with the reverse slide. Resume
 * and pause are forwarded to the Umeng analytics agent.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class About extends Activity {

	private ImageView aboutBack;
	// 版本号
	private TextView about_us_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about);
		// Enter animation. The back arrow and onBackPressed both undo it with center_to_right
		// after finishing.
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		// 友盟
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		aboutBack = (ImageView) findViewById(R.id.aboutus_back);
		about_us_version = (TextView) findViewById(R.id.about_us_version);
		about_us_version.setText("版本: "
				+ MyApplication.localVersionName);
		aboutBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				About.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call below, so each resume reported to the agent
		// is matched by a pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
