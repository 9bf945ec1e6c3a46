/*
 * Shows the high schools of one district, passed in as "distid", and returns the chosen school to
 * the caller. On creation it loads the schools from the server in a background task into a shared
 * list of schoolid/schoolname maps, then attaches an adapter. Tapping a row sets result code 666
 * with schoolName and schoolId and closes the screen. Those are the same code and keys that
 * RegisterHighProvince and RegisterMain pass up.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterHighSchool extends Activity {

	private ImageView register_province_back;
	private TextView register_province_title;
	private ListView register_province_listview;
	
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Replaced in initAttr by the "distid" extra. If the extra is missing it becomes null, and
	 * string concatenation then puts the text "null" into the request URL.
	 */
	private String distid = "";
	
	private List<Map<String,String>> mList = new ArrayList<Map<String,String>>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same layout as the province picker; initAttr only changes the title to "选择学校".
		setContentView(R.layout.register_province);
        overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
        PushAgent.getInstance(this).onAppStart();
        initAttr();
        if(commonUtil.isNetworkAvailable())
		{
        	new GetHighSchool().execute();
		}
	}
	
	private void initAttr()
	{
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		
		Intent intent = getIntent();
		distid = intent.getStringExtra("distid");
		
		register_province_back = (ImageView)findViewById(R.id.register_province_back);
		register_province_title = (TextView)findViewById(R.id.register_province_title);
		register_province_title.setText("选择学校");
		register_province_listview = (ListView)findViewById(R.id.register_province_listview);
        register_province_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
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
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	
class GetHighSchool extends AsyncTask<String, String, String> {
	
		private boolean Net = true;
	
		 @Override
		 protected String doInBackground(String... args) {
			 
			 List<NameValuePair> param = new ArrayList<NameValuePair>();
			 // The district id is added to the query string as it is, with no URL encoding.
			 String url = CommonUtil.SERVER_IP + "forum.php?mod=cityregion&action=seniorschool&distid="+distid+"&appflag=1";
			 JSONObject json = jp.makeHttpRequest(url, "GET",param);
			 if(json == null)
			 {
				Net = false;
			 }
			 else
			 {
				 try {
					JSONObject data = json.getJSONObject("data");
					JSONArray arrlist = data.getJSONArray("list");
					// Each entry must have schoolid and schoolname. A missing key stops the loop
					// with the earlier rows kept and sets Net to false.
					for(int i = 0; i < arrlist.length(); i++)
					{
						JSONObject c = arrlist.getJSONObject(i);
						Map<String,String> map = new HashMap<String,String>();
						map.put("schoolid", c.getString("schoolid"));
						map.put("schoolname", c.getString("schoolname"));
						mList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			 }
			 
			 return null;
		 }
		 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Unlike the province screen, the adapter is set even after a failure, so the nonet
			// message can appear together with an empty or partly filled list.
			if(!Net)
				commonUtil.nonet();
			ProvinceAdapter provinceAdapter = new ProvinceAdapter();
			register_province_listview.setAdapter(provinceAdapter);
		}
	}
	
	/**
	 * 学校列表的适配器
	 */
	class ProvinceAdapter extends BaseAdapter{
		
		public int getCount() {
			return mList.size();
		}
		public Object getItem(int position) {
			return mList.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {	
				holder = new ViewHolder();	
				convertView = LayoutInflater.from(RegisterHighSchool.this).inflate(R.layout.register_province_item, null);	

				holder.register_province_item_name = (TextView) convertView.findViewById(R.id.register_province_item_name);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Sets the text on every call because rows are recycled; the click listener is also
			// replaced each time so it captures the current position.
			holder.register_province_item_name.setText(mList.get(position).get("schoolname").toString());
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("schoolName", mList.get(position).get("schoolname").toString());
					intent.putExtra("schoolId", mList.get(position).get("schoolid").toString());
					// Uses code 666 with the keys schoolName and schoolId, which onActivityResult
					// in RegisterHighProvince and RegisterMain look for before passing the choice
					// on.
					RegisterHighSchool.this.setResult(666, intent);
			        finish();
			        overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
				}
			});
			
			return convertView;
		}
	
		public final class ViewHolder{
			private TextView register_province_item_name;
		}
	}
}
