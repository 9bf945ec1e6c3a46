/*
 * Shows the server's privacy page in a WebView with JavaScript enabled, and hides a progress view
 * once loading passes half way. The WebView is resumed, paused and destroyed along with the
 * activity. The back arrow and the back key close the screen with the same slide animation.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.EasyProgress;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Agree extends Activity {

	private WebView agree_webview;
	private ImageView agree_back;

	// 进度条
	private EasyProgress agree_progress;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.agree);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		// 友盟
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		initAttr();
	}

	private void initAttr() {
		agree_back = (ImageView) findViewById(R.id.agree_back);
		agree_webview = ((WebView) findViewById(R.id.agree_webview));
		agree_progress = (EasyProgress) findViewById(R.id.agree_progress);
		agree_webview.getSettings().setJavaScriptEnabled(true);
		// The inner class below shares its name with the platform class it extends, so this builds
		// the inner one that drives agree_progress.
		agree_webview.setWebChromeClient(new WebChromeClient());
		agree_webview.loadUrl(CommonUtil.SERVER_IP+"misc.php?mod=about&do=privacy");
		// 返回
		agree_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Agree.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	private class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The progress view hides above 50 rather than at 100; for example, 40 keeps it shown
			// and 60 hides it. The visibility check makes later progress calls do nothing.
			if (newProgress> 50) {
				if (agree_progress.getVisibility() == View.VISIBLE) {
					agree_progress.setVisibility(View.GONE);
				}
			}
			super.onProgressChanged(view, newProgress);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		agree_webview.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		agree_webview.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check lets teardown go on even if the layout lookup in initAttr returned no
		// progress view.
		if (agree_progress!= null && agree_progress.getVisibility() == View.VISIBLE) {
			agree_progress.setVisibility(View.GONE);
		}
		// The WebView is released here and is not touched again after this line.
		agree_webview.destroy();
	}
}
