/*
 * Resets a forgotten password by SMS code. On start it fetches a formhash token from the server.
 * The get-code button asks the server to text a code to the typed phone number, and the submit
 * button posts the phone, the code and the new password twice. Each request runs in an AsyncTask
 * whose background step reads the JSON "data" object and whose UI step turns the server's "result"
 * string into a toast. GetHidden writes the shared formhash field that GetCode and DoSubmit send
 * later, so they send the empty initial value until that first request has stored one.
 */
package com.mp.roundtable.user;

import android.app.Activity;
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
import org.json.JSONException;
import org.json.JSONObject;

public class LossPass extends Activity {

	/**
	 * Created in a field initializer with the activity as context, so it is ready in onCreate for
	 * the network check that gates the first request.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);

	private JSONParser jp;

	/**
	 * Form token read from the server: empty at first, overwritten by GetHidden, then sent by both
	 * GetCode and DoSubmit.
	 */
	private String formhash = "";

	private EditText losspass_phone;
	private EditText losspass_code;
	private EditText losspass_newpass;
	private EditText losspass_newpass2;

	private ImageView losspass_back;
	private TextView losspass_submit;
	private TextView losspass_getcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.losspass);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.alpha_have_have);

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		jp = new JSONParser(LossPass.this);

		initAttr();

		// With no network at start, no token is fetched and formhash stays empty for the later
		// requests.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}

	private void initAttr() {

		losspass_back = (ImageView) findViewById(R.id.losspass_back);
		losspass_getcode = (TextView) findViewById(R.id.losspass_getcode);
		losspass_submit = (TextView) findViewById(R.id.losspass_submit);
		losspass_phone = (EditText) findViewById(R.id.losspass_phone);
		losspass_code = (EditText) findViewById(R.id.losspass_code);
		losspass_newpass = (EditText) findViewById(R.id.losspass_newpass);
		losspass_newpass2 = (EditText) findViewById(R.id.losspass_newpass2);

		losspass_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LossPass.this.finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_right);
			}
		});

		losspass_getcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The network check runs first, and && keeps isMobileNO from running and showing
				// its toast when there is no network.
				if (commonUtil.isNetworkAvailable() && isMobileNO()) {
					new GetCode().execute();
				}
			}
		});

		losspass_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Volidate shows its own toast for the first check that fails, so a false here
				// needs no further message.
				if (commonUtil.isNetworkAvailable() && Volidate()) {
					new DoSubmit().execute();
				}
			}
		});
	}

	/**
	 * Returns true only for exactly eleven digits starting with 1, because String.matches needs
	 * the whole text to match: 13800138000 passes, while the ten-digit 1380013800 fails. Blank
	 * text and a mismatch show the same toast.
	 */
	private boolean isMobileNO() {
		boolean isOn = false;
		String mobiles = losspass_phone.getText().toString();
		String telRegex = "[1][0123456789]\\d{9}";
		// Only this blank test trims; the pattern below is matched against the untrimmed text, so
		// a leading or trailing space makes it fail.
		if (mobiles.trim().equals("")) {
			MyApplication.ShowToast(LossPass.this, "手机号码不正确");
		} else {
			if (mobiles.matches(telRegex)) {
				isOn = true;
			} else {
				MyApplication.ShowToast(LossPass.this, "手机号码不正确");
			}
		}
		return isOn;
	}

	/**
	 * Checks run in order: password length, password match, code length, phone number. The first
	 * failure returns at once, so only one toast appears; for example "abc12" fails on length
	 * before the second password is compared.
	 */
	private boolean Volidate() {

		String newpass = losspass_newpass.getText().toString();
		String newpass2 = losspass_newpass2.getText().toString();

		if (newpass.length() < 6) {
			MyApplication.ShowToast(LossPass.this, "密码不得小于6位");
			return false;
		} else if (!newpass.equals(newpass2)) {
			MyApplication.ShowToast(LossPass.this, "两次密码不相同");
			return false;
		} else if (losspass_code.length() != 4) {
			MyApplication.ShowToast(LossPass.this, "请输入4位验证码");
			return false;
		}

		if (!isMobileNO()) {
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_right);
	}

	/**
	 * Fetches the form token with a GET and stores it in formhash from the background thread; if
	 * "data" or "formhash" is missing, the JSONException is printed and formhash keeps its
	 * previous value.
	 */
	private class GetHidden extends AsyncTask<String, String, String> {

		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=getpasswdapp&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			if (json == null) {
				Net = false;
			} else {
				try {

					JSONObject jsonData = json.getJSONObject("data");
					formhash = jsonData.getString("formhash");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	/**
	 * Asks the server to text a code to the phone number. doInBackground returns null when no JSON
	 * came back and "" when the JSON lacks data.result. onPostExecute toasts for "1" (sent), "-1"
	 * (number not registered) and "0" (send failed); any other value shows nothing.
	 */
	private class GetCode extends AsyncTask<String, String, String> {

		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			// The phone text is read on the background thread when the task runs, so the request
			// sends what the field holds then.
			params.add(new BasicNameValuePair("mobilenumber", losspass_phone
					.getText().toString()));

			String url = CommonUtil.SERVER_IP
					+ "misc.php?mod=mobileverify&op=getpassword&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			String result = null;

			if (json == null) {
				Net = false;
			} else {

				result = "";

				try {

					JSONObject jsonData = json.getJSONObject("data");
					result = jsonData.getString("result");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Net is false only when makeHttpRequest returned null, and that case goes to
			// commonUtil.nonet instead of a result toast.
			if (Net) {
				if (result.equals("1")) {
					MyApplication.ShowToast(LossPass.this, "短信发送成功");
				} else if (result.equals("-1")) {
					MyApplication.ShowToast(LossPass.this, "该手机号码尚未注册过");
				} else if (result.equals("0")) {
					MyApplication.ShowToast(LossPass.this, "短信发送失败");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	private class DoSubmit extends AsyncTask<String, String, String> {

		boolean Net = true;

		/**
		 * The button is disabled here, before the request starts, so repeated taps cannot start a
		 * second submission until onPostExecute enables it again.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			losspass_submit.setText("提交中...");
			losspass_submit.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("phone", losspass_phone.getText()
					.toString()));
			params.add(new BasicNameValuePair("gpwdcode", losspass_code
					.getText().toString()));
			params.add(new BasicNameValuePair("newpasswd1", losspass_newpass
					.getText().toString()));
			params.add(new BasicNameValuePair("newpasswd2", losspass_newpass2
					.getText().toString()));
			params.add(new BasicNameValuePair("getpwsubmit", "1"));

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=getpasswdapp&appflag=1";
			// This POST goes to the same member.php getpasswdapp address that GetHidden read with
			// GET; the form fields and the getpwsubmit flag are what set the two requests apart.
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			String result = null;
			if (json == null) {
				Net = false;
			} else {

				result = "";

				try {

					JSONObject jsonData = json.getJSONObject("data");
					result = jsonData.getString("result");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The button is restored before the result is checked, so every outcome, including no
			// network, leaves it usable again.
			losspass_submit.setText("提交");
			losspass_submit.setEnabled(true);

			// Only "1" closes the screen with the slide-out animation. Each listed negative code
			// toasts a reason and leaves the form filled in for another try, and codes not listed
			// show nothing.
			if (Net) {
				if (result.equals("1")) {
					MyApplication.ShowToast(LossPass.this, "密码修改成功！");
					LossPass.this.finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.center_to_right);
				} else if (result.equals("-2")) {
					MyApplication.ShowToast(LossPass.this, "手机号码不能为空");
				} else if (result.equals("-4")) {
					MyApplication.ShowToast(LossPass.this, "短信验证码不能为空");
				} else if (result.equals("-5")) {
					MyApplication.ShowToast(LossPass.this, "两次密码不一致");
				} else if (result.equals("-6")) {
					MyApplication.ShowToast(LossPass.this, "该手机号码尚未注册");
				} else if (result.equals("-7")) {
					MyApplication.ShowToast(LossPass.this, "验证码已过期");
				} else if (result.equals("-8")) {
					MyApplication.ShowToast(LossPass.this, "验证码错误");
				} else if (result.equals("-9")) {
					MyApplication.ShowToast(LossPass.this, "密码中含有不合法字符");
				} else if (result.equals("-10")) {
					MyApplication.ShowToast(LossPass.this, "密码不得少于6位数字");
				}
			} else {
				commonUtil.nonet();
			}
		}
	}

	/**
	 * Reported to MobclickAgent in pairs with onPause, so its session tracking records when this
	 * screen is shown.
	 */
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
