/*
 * Signs a user in to the server, sending the phone field as the username along with a password.
 * GetHidden fetches formhash, referer and loginhash into activity fields, and DoLogin later posts
 * those fields with the credentials. DoLogin parses the reply into success, uid and username. On
 * "1" it stores uid, username and phone under "userinfo", starts postUmeng to register the push
 * token, opens IndexMain and finishes. The tasks pass data through shared activity fields rather
 * than return values, so those strings must be set before DoLogin reads them.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.IndexMain;
import com.mp.roundtable.R;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	private EditText login_phone;

	private EditText login_pass;

	private TextView login_register;

	private ImageView login_back;

	private TextView login_submit;

	private TextView login_losspass;

	/**
	 * GetHidden fills these. If it has failed, submit runs it again before DoLogin.
	 */
	private String formhash = "";

	private String referer = "";

	private String loginhash = "";

	private CommonUtil commonUtil;

	/**
	 * Set by DoLogin only when success is "1", then written to preferences in onPostExecute.
	 */
	private String uid = "";

	private String username = "";

	private JSONParser jp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);
		// 设置动画
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		// 友盟
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		initAttr();
		// If the device is offline at creation, submit fetches the hidden values first.
		if(commonUtil.isNetworkAvailable()){
			new GetHidden().execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(Login.this);
		commonUtil = new CommonUtil(Login.this);
		login_back = (ImageView) findViewById(R.id.login_back);
		login_phone = (EditText) this.findViewById(R.id.login_phone);
		login_phone.setHintTextColor(Color.parseColor("#ffffff"));
		login_pass = (EditText) this.findViewById(R.id.login_pass);
		login_pass.setHintTextColor(Color.parseColor("#ffffff"));
		login_losspass = (TextView) this.findViewById(R.id.login_losspass);
		login_submit = (TextView) this.findViewById(R.id.login_submit);
		login_register = (TextView) findViewById(R.id.login_register);
		// A phone number passed by the caller is prefilled, and the cursor is placed after its
		// last character; for an 11-digit number the selection is 11.
		if (this.getIntent().getStringExtra("phonenumber") != null) {
			login_phone.setText(this.getIntent().getStringExtra("phonenumber"));
			login_phone.setSelection(this.getIntent()
					.getStringExtra("phonenumber").length());
		}

		login_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Login.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		// 事件
		login_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registration replaces this screen, while the lost-password screen opens on top
				// of it and returns here.
				Intent it = new Intent(Login.this, RegisterOne.class);
				startActivity(it);
				Login.this.finish();
			}
		});

		login_losspass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(Login.this, LossPass.class);
				startActivity(it);
			}
		});

		// 登录
		login_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation comes first, and when offline a valid tap starts neither task.
				if (volidate()) {
					if (commonUtil.isNetworkAvailable()) {
						// The serial AsyncTask executor finishes GetHidden before DoLogin starts.
						if (formhash.equals(""))
							new GetHidden().execute();
						new DoLogin().execute();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_bottom);
	}

	// 验证
	private boolean volidate() {
		// Returns true only when both trimmed fields are non-empty. The phone is checked first, so
		// with both fields empty only the phone prompt appears.
		boolean flag = false;
		if (login_phone.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(Login.this, "请输入手机号");
		} else {
			if (login_pass.getText().toString().trim().equals("")) {
				MyApplication.ShowToast(Login.this, "请输入密码");
			} else {
				flag = true;
			}
		}
		return flag;
	}

	class GetHidden extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> par = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=logging&action=login&appflag=1";
			JSONObject jobj = jp.makeHttpRequest(url, "GET", par);
			if (jobj == null) {
				return null;
			}
			try {
				JSONObject data = jobj.getJSONObject("data");
				formhash = data.getString("formhash");
				referer = data.getString("referer");
				loginhash = data.getString("loginhash");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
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
	
	class DoLogin extends AsyncTask<String, String, String> {

		private Dialog pd;

		/**
		 * Starts as "". A reply that fails to parse therefore reaches onPostExecute as a
		 * wrong-credentials case, not a network error.
		 */
		private String success = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> par = new ArrayList<NameValuePair>();
			par.add(new BasicNameValuePair("formhash", formhash));
			par.add(new BasicNameValuePair("referer", referer));
			par.add(new BasicNameValuePair("loginhash", loginhash));
			par.add(new BasicNameValuePair("loginsubmit", "yes"));
			par.add(new BasicNameValuePair("loginfield", "username"));
			par.add(new BasicNameValuePair("username", login_phone
					.getText().toString()));
			par.add(new BasicNameValuePair("password", login_pass
					.getText().toString()));
			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=logging&action=login&appflag=1&mobile=0&regandlgn=regandlgn";
			JSONObject jobj = jp.makeHttpRequest(url, "POST", par);
			if (jobj == null) {
				// a non-null result signals a network failure to onPostExecute
				return "";
			} else {
				// A reply without data or success leaves success as "", and the method still
				// returns null.
				try {
					JSONObject jdata = jobj.getJSONObject("data");
					success = jdata.getString("success");
					if (success.equals("1")) {
						uid = jdata.getString("uid");
						username = jdata.getString("username");
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();

			// A result of "" means no reply and shows the network notice. null means a reply
			// arrived, and success then decides between signing in and the wrong-credentials
			// toast.
			if (result == null) {
				if (success.equals("1")) {
					MyApplication.ShowToast(Login.this, "登录成功");
					// The login is treated as successful before this task runs, and its reply is
					// never checked.
					new postUmeng().execute();
					SharedPreferences sp = getSharedPreferences("userinfo",
							MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("uid", uid);
					et.putString("username", username);
					et.putString("phone", login_phone.getText().toString());
					// commit writes synchronously, so the uid is already stored when IndexMain
					// starts.
					et.commit();
					Intent it = new Intent(Login.this, IndexMain.class);
					startActivity(it);
					Login.this.finish();
				} else {
					MyApplication.ShowToast(Login.this, "用户名或密码不正确");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Posts the device's Umeng registration id as token with type "2" and discards the reply. A
	 * failure here therefore goes unnoticed.
	 */
	class postUmeng extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> par4 = new ArrayList<NameValuePair>();
			par4.add(new BasicNameValuePair("token",UmengRegistrar.getRegistrationId(Login.this)));
			par4.add(new BasicNameValuePair("type", "2"));
			par4.add(new BasicNameValuePair("submit", "1"));
			String url4 = CommonUtil.SERVER_IP
					+ "misc.php?mod=pushdevicetoken&do=addtoken&action=submit&appflag=1";
			jp.makeHttpRequest(url4, "POST", par4);
			return null;
		}
	}
}
