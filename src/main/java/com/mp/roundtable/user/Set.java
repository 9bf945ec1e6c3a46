/*
 * Settings screen: it wires the invite, update, feedback, cache, about and logout rows to one
 * click listener, and on open it fetches the server's app version in the background to show or
 * hide an update badge. The fetched version lives in sVersion, which the GetVersion task and the
 * update row share. Pressing update therefore either checks right away or fetches first and checks
 * afterwards. The logout and update confirmations are dialogs built once and reshown later. Logout
 * wipes the saved user info and cookies before closing the screen.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.SharePopup;
import com.mp.roundtable.service.UpdateService;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.mp.roundtable.utils.PersistentCookieStore;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Set extends Activity {

	private RelativeLayout set_about;
	private ImageView set_back;
	private RelativeLayout set_cache;
	private TextView set_loginout;
	private RelativeLayout set_feedback;
	private CommonUtil commonUtil;
	private AlertDialog aDialog;
	private TextView exit_ok;
	private TextView exit_cancel;
	private MyApplication myApplication;
	private PersistentCookieStore persistentCookieStore;
	private RelativeLayout set_update;
	private ImageView set_update_image;
	/**
	 * Server version code as parsed by GetVersion; 0 means no numeric version has been fetched
	 * yet, which makes the update row fetch before checking.
	 */
	private int sVersion = 0;
	private JSONParser jp;
	private AlertDialog updateDialog;
	private TextView alldd_text;
	private TextView alldd_text_ok;
	private TextView alldd_text_cancel;
	private RelativeLayout set_invite;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		// Slides this screen in from the right; every back path uses the reverse animation pair.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// Started with no arguments, so the task only sets the update badge and never opens the
		// update dialog.
		if (commonUtil.isNetworkAvailable()) {
			new GetVersion().execute();
		}
	}

	/**
	 * Must run before anything uses jp, commonUtil or persistentCookieStore, which is why onCreate
	 * calls it ahead of starting GetVersion.
	 */
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		myApplication = (MyApplication) getApplication();
		persistentCookieStore = myApplication.getCookies();
		set_back = (ImageView) findViewById(R.id.set_back);
		set_update_image = (ImageView) findViewById(R.id.set_update_image);
		set_invite = (RelativeLayout) findViewById(R.id.set_invite);
		set_update = (RelativeLayout) findViewById(R.id.set_update);
		set_feedback = (RelativeLayout) findViewById(R.id.set_feedback);
		set_cache = (RelativeLayout) findViewById(R.id.set_cache);
		set_loginout = (TextView) findViewById(R.id.set_loginout);
		set_about = (RelativeLayout) findViewById(R.id.set_about);
		set_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		// Each row gets a fresh DoClickListener, but all of them share the same id switch, so a
		// new row also needs its own case there.
		set_loginout.setOnClickListener(new DoClickListener());
		set_about.setOnClickListener(new DoClickListener());
		set_feedback.setOnClickListener(new DoClickListener());
		set_cache.setOnClickListener(new DoClickListener());
		set_update.setOnClickListener(new DoClickListener());
		set_invite.setOnClickListener(new DoClickListener());
	}

	/**
	 * The first call builds the dialog, which createAlertDialog already shows; later calls reshow
	 * the same instance. The button listeners are reattached on every call, replacing the previous
	 * ones.
	 */
	private void showLoginOutDialog() {
		if (aDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.exit, null);
			exit_cancel = (TextView) view.findViewById(R.id.exit_cancel);
			exit_ok = (TextView) view.findViewById(R.id.exit_ok);
			aDialog = commonUtil.createAlertDialog(view, true);
		} else {
			aDialog.show();
		}
		exit_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				aDialog.dismiss();
			}
		});
		exit_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Logout empties the whole userinfo preferences file and the app-wide cookie
				// store, then closes the screen.
				SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.clear();
				edit.commit();
				persistentCookieStore.clear();
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				aDialog.dismiss();
			}
		});
	}

	/**
	 * Example: with localVersion 11 and sVersion 12 the update dialog opens; an equal or higher
	 * local version gets the already-latest toast instead.
	 */
	public void checkVersion() {
		if (MyApplication.localVersion < sVersion) {
			showUpdateApkDialog();
		} else {
			MyApplication.ShowToast(Set.this, "当前已是最新版本");
		}
	}

	/**
	 * Built and shown once, like the logout dialog. The yes button hands the download to
	 * UpdateService along with the app name and only toasts that the download runs in the
	 * background.
	 */
	private void showUpdateApkDialog() {
		if (updateDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.all_list_left_delete_dialog, null);
			alldd_text = (TextView) view.findViewById(R.id.alldd_text);
			alldd_text.setText("发现新版本，是否立即更新");
			alldd_text_cancel = (TextView) view.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok = (TextView) view.findViewById(R.id.alldd_text_ok);
			alldd_text_ok.setText("是");
			alldd_text_cancel.setText("否");
			updateDialog = commonUtil.createAlertDialog(view, true);
		} else {
			updateDialog.show();
		}
		alldd_text_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});
		alldd_text_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent updateIntent = new Intent(Set.this, UpdateService.class);
				updateIntent.putExtra("app_name", getResources().getString(R.string.app_name));
				updateIntent.setAction("com.mp.roundtable.service.UpdateService");
				startService(updateIntent);
				MyApplication.ShowToast(Set.this, "正在后台下载最新版本");
				updateDialog.dismiss();
			}
		});
	}

	/**
	 * Fetches the version string off the main thread and applies it on the main thread. Passing
	 * any argument marks a user-triggered check, so onPostExecute then also calls checkVersion.
	 */
	class GetVersion extends AsyncTask< String, String, String> {
		private boolean Net = true;
		private boolean check;
		@Override
		protected String doInBackground(String... params) {
			check = params.length > 0;
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();
			String version = "";
			String URL = CommonUtil.SERVER_IP + "api/appversion/android.php?appflag=1";
			JSONObject jsonObject = jp.makeHttpRequest(URL, "GET", params1);
			// A null response means the request failed; Net carries that to onPostExecute, which
			// shows the no-data toast.
			if(jsonObject==null){
				Net = false;
				version = null;
			}else{
				try {
					// If data or version is missing, version stays empty and the digit test in
					// onPostExecute skips all further handling.
					version = jsonObject.getJSONObject("data").getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return version;
		
		}

		@Override
		protected void onPostExecute(String version) {
			super.onPostExecute(version);
			if(Net){
				// Only all-digit strings are used: "12" parses to 12, while "1.2" or an empty
				// string leaves sVersion and the badge untouched.
				boolean isNumber = version.matches("[0-9]+");
				if (isNumber) {
					sVersion = Integer.parseInt(version);
					// With local 11 and server 12 the badge is shown; with 12 and 12 it is hidden.
					if (MyApplication.localVersion < sVersion) {
						set_update_image.setVisibility(View.VISIBLE);
					} else {
						set_update_image.setVisibility(View.GONE);
					}
					if (check) {
						checkVersion();
					}
				}
			}else{
				commonUtil.nonet();
			}
			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below, so the analytics session covers only the time the
		// screen is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class DoClear extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// Uses the external cache when storage is mounted and the internal cache otherwise.
			// Only plain files directly inside it are deleted; subfolders and their contents stay.
			String cachePath = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				cachePath = Set.this.getExternalCacheDir().getPath();
			} else {
				cachePath = Set.this.getCacheDir().getPath();
			}
			File file = new File(cachePath);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The success toast appears even if some delete calls returned false.
			MyApplication.ShowToast(Set.this, "清理成功");
		}
	}

	class DoClickListener implements OnClickListener {
		public void onClick(View view) {
			Intent intent = null;
			switch (view.getId()) {
			case R.id.set_invite:
				 new SharePopup(Set.this, "Coly AMA", "用AMA(Ask me anything)的方式，在线交流", CommonUtil.SHARE_IMAGE, CommonUtil.SHARE_URL);
				break;
			case R.id.set_update:
				// isNetworkAvailable shows its own toast when offline, so nothing else is shown
				// here.
				if (commonUtil.isNetworkAvailable()) {
					// Without the server's version yet, it is fetched first and then checked.
					if (sVersion == 0) {
						new GetVersion().execute("check");
					} else {
						checkVersion();
					}
				}
				break;
			case R.id.set_feedback:
				intent = new Intent(Set.this, FeedBack.class);
				startActivity(intent);
				break;
			case R.id.set_cache:
				new DoClear().execute();
				break;
			case R.id.set_about:
				intent = new Intent(Set.this, About.class);
				startActivity(intent);
				break;
			case R.id.set_loginout:
				showLoginOutDialog();
				break;
			default:
				break;
			}
		}

	}
}
