/*
 * Acts as a launch splash screen: after the startup initializers run, it fetches a host
 * configuration and publishes the values to static fields in CommonUtil. Two seconds later it
 * opens Welcome when no uid is stored, or IndexMain otherwise. With no network, or when the config
 * fails, it finishes after the same delay without moving on. A changed server address clears the
 * stored user info, which sends the user to Welcome.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;

import com.mp.roundtable.chunks.ActivityStartupInitializerA;
import com.mp.roundtable.strings.ActivityStartupInitializerE;
import com.mp.roundtable.tables.ActivityStartupInitializerD;
import com.mp.roundtable.lookup.ActivityStartupInitializerC;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.FileControl;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.vo.ActivityStartupInitializerB;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
	private FileControl fileControl = new FileControl();
	private CommonUtil commonUtil = new CommonUtil(MainActivity.this);
	private JSONParser jp;
	private Handler handler;
	/**
	 * Filled by GetHostAddr in the background and read in its onPostExecute; hostapp gets a
	 * trailing slash because IndexMain appends API paths straight onto it.
	 */
	private String hostapp="",hostappdownandroidversion="",hostappdownandroid="",
		hostappweburl="",hostappdownandroidshareicon="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStartupInitializerA.initialize(this);
		ActivityStartupInitializerB.initialize(this);
		ActivityStartupInitializerC.initialize(this);
		ActivityStartupInitializerD.initialize(this);
		ActivityStartupInitializerE.initialize(this);
		setContentView(R.layout.activity_main);
		MobclickAgent.updateOnlineConfig(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The app folder is created only when external storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			fileControl.createFolder();
		}
		jp = new JSONParser(this);
		// Without a network no config is fetched and the splash just closes after two seconds.
		if(commonUtil.isNetworkAvailable()){
			new GetHostAddr().execute();
		}else{
			handler = new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					finish();
					overridePendingTransition(R.anim.alpha_none_have,R.anim.alpha_have_have);
				}
			}, 2000);
		}
		// Push is enabled and the registration id requested whichever branch above ran.
		PushAgent mPushAgent = PushAgent.getInstance(this); //推送统计
		mPushAgent.enable();
		PushAgent.getInstance(this).onAppStart();
		UmengRegistrar.getRegistrationId(this);
	}
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	class GetHostAddr extends AsyncTask<String, String, String> {
		boolean Net=true;
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The query is part of the URL, so params stays empty.
			String url = "http://appconfig.example/appconfig.php?appid=129";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null) {
				Net=false;
			}else {
				try {
					JSONObject data = json.getJSONObject("data");
					hostapp = data.getString("hostapp")+"/";
					hostappdownandroidversion = data.getString("hostappdownandroidversion");
					hostappdownandroid = data.getString("hostappdownandroid");
					hostappdownandroidshareicon = data.getString("hostappdownandroidshareicon");
					hostappweburl = data.getString("hostappweburl");
				} catch (JSONException e) {
					e.printStackTrace();
					// Unlike a null reply, a missing key also counts as failure, so a partial
					// config is never published to CommonUtil.
					Net=false;
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				SharedPreferences sp = getSharedPreferences("hostaddr", Context.MODE_PRIVATE);
				// The comparison uses the slash-terminated address. A first launch, with nothing
				// stored, always differs, so its user info is cleared too.
				if(!sp.getString("server_ip", "").equals(hostapp)){
					Editor edit = sp.edit();
					edit.putString("server_ip", hostapp);
					edit.commit();
					SharedPreferences usersp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
					Editor useredit = usersp.edit();
					useredit.clear();
					useredit.commit();
				}
				// Set on every success before the delayed jump, so the next screen reads the new
				// values.
				CommonUtil.SERVER_IP = hostapp;
				CommonUtil.SERVER_VERSION = hostappdownandroidversion;
				CommonUtil.SERVER_APK = hostappdownandroid;
				CommonUtil.SHARE_IMAGE = hostappdownandroidshareicon;
				CommonUtil.SHARE_URL = hostappweburl;
				handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						// The stored uid picks the route: empty goes to Welcome, any other value
						// to IndexMain.
						SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
						String uid = sp.getString("uid", "");
						if(uid.equals("")){
							startActivity(new Intent(MainActivity.this, Welcome.class));
						}else{
							startActivity(new Intent(MainActivity.this, IndexMain.class));
						}
						finish();
						overridePendingTransition(R.anim.alpha_none_have,R.anim.alpha_have_have);
					}
					
				}, 2000);
			}else{
				// commonUtil.nonet() reports the failure, then the splash closes without starting
				// another screen.
				commonUtil.nonet();
				handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						finish();
						overridePendingTransition(R.anim.alpha_none_have,R.anim.alpha_have_have);
					}
					
				}, 2000);
			}
		}
	}

}
