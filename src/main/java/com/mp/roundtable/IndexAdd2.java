/*
 * Posts a new thread built from the title, intro and optional picture path passed in by IndexAdd,
 * aimed at the schools the user ticks in a list. On start, GetHidden fetches the form fields
 * (formhash, posttime, fid) and the user's school list, which fill the adapter. The footer lets
 * the user pick another school through RegisterMain, after which AddSchool adds it and GetHidden
 * reloads the list. Submit joins the ticked school ids and runs DoSubmit. DoSubmit first uploads
 * the picture through DoUploadPicture to get an attachment id, then posts the thread with that id
 * and the fetched fields, returning result 111 on success.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.roundtable.adapter.IndexAdd2Adapter;
import com.mp.roundtable.user.RegisterMain;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.mp.roundtable.utils.PersistentCookieStore;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexAdd2 extends Activity{
	private JSONParser jp;
	private CommonUtil commonUtil;
	private PersistentCookieStore myCookieStore;
	private MyApplication myApplication;
	
	private ImageView index_add2_back;
	private TextView index_add2_submit,all_list_left_item_school;
	private ListView index_add2_listview;
	
	/**
	 * Rebuilt on each GetHidden run and then wrapped by a fresh adapter.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
	
	private IndexAdd2Adapter indexAdd2Adapter;
	
	/**
	 * All start as ""; formhash, posttime and fid come from GetHidden, attachnew_app from
	 * DoUploadPicture, and selschooleids from the submit handler.
	 */
	private String title = "",intro = "",formhash = "", posttime = "", fid = "",
			special = "",uid = "",username = "",attachnew_app = "",
			selschooleids = "",picturePath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_add2);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		
		initAttr();
		//获取隐藏域
		if(commonUtil.isNetworkAvailable()){
			new GetHidden().execute();
		}
	}
	/**
	 * 初始化
	 */
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		title = getIntent().getStringExtra("title");
		intro = getIntent().getStringExtra("intro");
		picturePath = getIntent().getStringExtra("picturePath");
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");
		myApplication = (MyApplication)getApplication();
		myCookieStore = myApplication.getCookies();
		
		index_add2_back = (ImageView)findViewById(R.id.index_add2_back);
		index_add2_submit = (TextView)findViewById(R.id.index_add2_submit);
		index_add2_listview = (ListView)findViewById(R.id.index_add2_listview);
		
		initHeader();
		initFooter();
		
		index_add2_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		index_add2_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The adapter only exists after a successful GetHidden, so submitting before the
				// list loads is ignored.
				if(indexAdd2Adapter != null){
					selschooleids = "";
					for(int i = 0; i < indexAdd2Adapter.mList.size(); i++){
						// GetHidden creates every row with "select" set to "0"; only rows marked
						// "1" are collected.
						if(indexAdd2Adapter.mList.get(i).get("select").equals("1")){
							selschooleids += indexAdd2Adapter.mList.get(i).get("schoolid") + ",";
						}
					}
					if(commonUtil.isNetworkAvailable()){
						if(!selschooleids.equals("")){
							// Drops the trailing comma, so ticked ids 12 and 34 give "12,34," and
							// then "12,34".
							selschooleids = selschooleids.substring(0, selschooleids.length()-1);
							new DoSubmit().execute();
						}else{
							MyApplication.ShowToast(IndexAdd2.this, "请选择学校");
						}
					}
				}
			}
		});
	}
	/**
	 * 初始化头部
	 */
	private void initHeader(){
		View view1 = LayoutInflater.from(this).inflate(R.layout.all_list_left_header, null);
		index_add2_listview.addHeaderView(view1);	
	}
	/**
	 * 初始化底部
	 */
	private void initFooter(){
		View view = LayoutInflater.from(this).inflate(R.layout.all_list_left_footer, null);
		
		all_list_left_item_school = (TextView)view.findViewById(R.id.all_list_left_item_school);
		
		all_list_left_item_school.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(IndexAdd2.this, RegisterMain.class);
				// RegisterMain is expected to answer with result code 666 and a "schoolId" extra,
				// which onActivityResult reads.
				startActivityForResult(intent, 666);
			}
		});
		
		index_add2_listview.addFooterView(view);
	}
	
	/**
	 * 接收
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			// This branch is keyed on the result code, so it runs for any request that returns
			// 666.
			case 666:
				if (commonUtil.isNetworkAvailable()) {
						//添加自己的学校
						String selectSchoolId = data.getStringExtra("schoolId");
						// AddSchool sends the school id together with the formhash from the last
						// GetHidden run.
						new AddSchool().execute(selectSchoolId);
						
						//获取隐藏域
						new GetHidden().execute();
				}
				break;
			default:
				break;
		}
	}
	/*
	 * 上传图片方法
	 */
	private void DoUploadPicture(String filename, String width, String filesize, String filepath){
		String attachment_app = "";
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The same boundary has to appear in the Content-Type header and in every delimiter
		// written to the body.
		String boundary = "******";
		//第一次请求，获取attachment
		HttpURLConnection con = null;
		FileInputStream fStream = null;
		try{
			URL url = new URL(CommonUtil.SERVER_IP + "misc.php?mod=uploadios");
			con = (HttpURLConnection) url.openConnection();
			// Chunked streaming sends the body in 128 KB pieces instead of buffering the whole
			// file in memory first.
			con.setChunkedStreamingMode(128 * 1024);// 128K
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			
			List<Cookie> cookies = myCookieStore.getCookies();
			// 通过迭代，循环遍历添加cookie值
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				String name = cookie.getName();
				String value = cookie.getValue();
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
					sb.append(name + "=");
					sb.append(value + ";");
				}
			}
			con.setRequestProperty("Cookie", sb.toString());

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			ds.writeBytes(twoHyphens + boundary+ lineEnd);
			// The multipart filename is the part of the path after the last "/".
			ds.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+ filepath.substring(filepath.lastIndexOf("/") + 1) + "\"" + lineEnd);
			ds.writeBytes(lineEnd);

			// 获取文件
			fStream = new FileInputStream(filepath);
			byte[] buff = new byte[8192];
			int length = -1;
			while ((length = fStream.read(buff)) != -1) {
				ds.write(buff, 0, length);
			}
			fStream.close();
			ds.writeBytes(lineEnd);
			// The closing delimiter has two trailing hyphens, giving "--******--".
			ds.writeBytes(twoHyphens + boundary + twoHyphens+ lineEnd);
			ds.flush();

			// 读取第一次返回的信息
			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the reply is parsed as JSON, so the server has to return it
			// on one line.
			String result = br.readLine();

			JSONObject json = new JSONObject(result);
			if (json != null) {
				attachment_app = json.getString("filepath");
			}else{
				return;
			}

			ds.close();
			is.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The file and the connection are released on every path, so a retry starts clean.
			try {
				if(fStream != null){
					fStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(con != null){
				con.disconnect();
			}
		}
		// Without the first request's attachment there is nothing to register.
		if(attachment_app.equals("")){
			return;
		}
		
		List<NameValuePair> paraments = new ArrayList<NameValuePair>();
		paraments.add(new BasicNameValuePair("filename", filename));
		paraments.add(new BasicNameValuePair("width", width));
		paraments.add(new BasicNameValuePair("filesize", filesize));
		paraments.add(new BasicNameValuePair("attachment", attachment_app));

		// uid comes from the "userinfo" preferences and fid from GetHidden, so fid is "" if
		// GetHidden never succeeded.
		String url = CommonUtil.SERVER_IP + "misc.php?mod=swfupload" +
				"&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&appflag=1" +
				"&uid=" + uid + 
				"&fid=" + fid;
		JSONObject json = jp.makeHttpRequest(url, "POST", paraments);
		// A null reply leaves attachnew_app unchanged, which DoSubmit reads as a failed upload
		// when it is still "".
		if (json == null) {
			return;
		}
		try {
			attachnew_app = json.get("aid").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  异步获取隐藏域
	 */
	class GetHidden extends AsyncTask<String, String, String>{
		/**
		 * Set to false only when no JSON came back at all; a JSON error still counts as connected
		 * and leaves a partial or empty list.
		 */
		private boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			// A new list is made rather than clearing the old one, because the current adapter
			// still holds the old list until it is replaced.
			mapList = new ArrayList<Map<String,String>>();
			List<NameValuePair> paraments = new ArrayList<NameValuePair>();
			// The request uses a fixed fid of 2; the fid in the reply is what later requests use.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=newthread&fid=2&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", paraments);
			if(json == null){
				Net = false;
			}else{
				try{
					json = json.getJSONObject("data");
					formhash = json.getString("formhash");
					posttime = json.getString("posttime");
					fid = json.getString("fid");
					special = json.getString("special");
					
					JSONArray datas = json.getJSONArray("myschoollist");
					for(int i = 0; i < datas.length(); i++){
						JSONObject c = datas.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("schoolid", c.getString("schoolid"));
						map.put("schoolname", c.getString("schoolname"));
						map.put("select", "0");
						mapList.add(map);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				indexAdd2Adapter = new IndexAdd2Adapter(IndexAdd2.this, mapList);
				index_add2_listview.setAdapter(indexAdd2Adapter);
			}else{
				commonUtil.nonet();
			}
		}
	}
	/**
	 * 提交
	 */
	class DoSubmit extends AsyncTask<String, String, String>{
		/**
		 * False when the post request got no reply or the picture upload failed, which shows the
		 * no-network message.
		 */
		private boolean Net = true;
		private Dialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = commonUtil.createDialog();
			dialog.show();
		}
		@Override
		protected String doInBackground(String... arg0) {
			// An empty path means IndexAdd accepted no crop, so the thread is posted without an
			// attachment.
			if(!picturePath.equals("")){
				// The width "640" matches the crop output width in IndexAdd; the file size "500"
				// is sent unchanged for every picture.
				DoUploadPicture(picturePath.substring(picturePath.lastIndexOf("/")+1), "640", "500", picturePath);
				// A failed upload stops the post, so the picture is not silently left out.
				if(attachnew_app.equals("")){
					Net = false;
					return null;
				}
			}
			List<NameValuePair> paraments = new ArrayList<NameValuePair>();
			paraments.add(new BasicNameValuePair("formhash", formhash));
			paraments.add(new BasicNameValuePair("posttime", posttime));
			paraments.add(new BasicNameValuePair("newthfid", fid));
			paraments.add(new BasicNameValuePair("fid", fid));
			paraments.add(new BasicNameValuePair("uid", uid));
			paraments.add(new BasicNameValuePair("username", username));
			paraments.add(new BasicNameValuePair("subject", title));
			paraments.add(new BasicNameValuePair("intro", intro));
			// The title is sent as both subject and message, while the intro travels in its own
			// field.
			paraments.add(new BasicNameValuePair("message", title));
			paraments.add(new BasicNameValuePair("selschooleids", selschooleids));
			paraments.add(new BasicNameValuePair("attachnew_app", attachnew_app));
				
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&" +
					"fid=" + fid +
					"&uid=" + uid;
			JSONObject json = jp.makeHttpRequest(url, "POST", paraments);
			if(json == null){
				Net = false;
			}else{
				try {
					// Any reply without data.success equal to "1" returns null with Net still
					// true, so the dialog closes with no message and the screen stays open.
					if(json.getJSONObject("data").getString("success").equals("1")){
						return "1";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if(Net){
				if(result != null){
					// The uploaded picture is the cropped temp file, so it is removed once the
					// post succeeds.
					new File(picturePath).delete();
					MyApplication.ShowToast(IndexAdd2.this, "发布成功");
					
					// Result 111 makes IndexAdd close as well, which returns the user past both
					// screens.
					setResult(111);
        			MyApplication.mSelectedImage = null;
					finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	/**
	 * 添加我的学校
	 */
	class AddSchool extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> paraments = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + 
					"forum.php?mod=school&action=addmyschool&schoolid=" + arg0[0]+"&appflag=1&formhash=" + formhash;
			// The reply is ignored; the GetHidden run started after this task reloads the school
			// list.
			jp.makeHttpRequest(url, "POST", paraments);
			return null;
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
