/*
 * Collects a feedback message and a contact text and posts them to the server in the background.
 * Submit requires a non-empty message and an available network, then runs FeedBackSubmit.
 * FeedBackSubmit shows a dialog, sends three form fields and reduces the JSON reply to null, "" or
 * the server's success string. onPostExecute turns null into the no-network notice and anything
 * other than "1" into a failure toast. For "1" it thanks the user and finishes.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedBack extends Activity {

	private TextView feed_back_submit;

	private EditText feed_back_message;

	private EditText feed_back_conect;
	
	private ImageView feed_back_back;

	private CommonUtil commonUtil;

	private JSONParser jp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		// 友盟
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		initAttr();
	}

	private void initAttr() {
		jp = new JSONParser(FeedBack.this);
		commonUtil = new CommonUtil(FeedBack.this);
		feed_back_back = (ImageView) findViewById(R.id.feed_back_back);
		feed_back_submit = (TextView) findViewById(R.id.feed_back_submit);
		feed_back_message = (EditText) findViewById(R.id.feed_back_message);
		feed_back_conect = (EditText) findViewById(R.id.feed_back_conect);

		feed_back_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedBack.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		
		// 提交
		feed_back_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the message is required; an empty contact is still sent. The message is not
				// trimmed, so text made only of spaces passes this check.
				if (feed_back_message.getText().toString().equals("")) {
					MyApplication.ShowToast(FeedBack.this, "请输入反馈内容");
				} else {
					// When offline, the tap starts no task.
					if (commonUtil.isNetworkAvailable()) {
						new FeedBackSubmit().execute();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_right);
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

	class FeedBackSubmit extends AsyncTask<String, String, String> {

		private Dialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created on the UI thread before doInBackground runs. onPostExecute
			// dismisses it on every path.
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=about&do=feedback&action=submit&appflag=1";
			String feed_back_mess = feed_back_message.getText().toString();
			String feed_back_conect_conect = feed_back_conect.getText().toString();
			List<NameValuePair> par = new ArrayList<NameValuePair>();
			par.add(new BasicNameValuePair("content", feed_back_mess));
			par.add(new BasicNameValuePair("contact", feed_back_conect_conect));
			par.add(new BasicNameValuePair("submit", "1"));
			// null when no response came, else the server's success value.
			JSONObject json = jp.makeHttpRequest(url, "POST", par);
			if (json == null) {
				return null;
			}
			JSONObject data = json.optJSONObject("data");
			// optString also covers a data object without a success key. For example,
			// {"data":{"success":"1"}} gives "1", while {"data":{}} gives "" and so fails the "1"
			// test below.
			return data == null ? "" : data.optString("success");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			// Only null, meaning no reply, is treated as a network problem. The "" from a missing
			// data object takes the failure-toast branch instead.
			if (result == null) {
				commonUtil.nonet();
				return;
			} else if (!result.equals("1")) {
				MyApplication.ShowToast(FeedBack.this, "发送失败");
				return;
			}
			MyApplication.ShowToast(FeedBack.this,
					"感谢您提出的宝贵意见，我们会努力做到更好！");
			FeedBack.this.finish();
		}
	}
}
