/*
 * Lists the districts of the city whose cityid came in the intent, and opens RegisterHighSchool
 * for the district tapped. onCreate starts GetCounty, which fills mList on a background thread.
 * onPostExecute then binds a ProvinceAdapter reading mList directly. When the school screen
 * returns result code 666 with schoolName and schoolId, those extras are copied into this
 * activity's own 666 result and it finishes. RegisterHighCity then receives them in its own
 * onActivityResult.
 */
package com.mp.roundtable.user;

import android.annotation.SuppressLint;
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

public class RegisterHighCounty extends Activity {
	
	private ImageView register_province_back;
	private TextView register_province_title;
	private ListView register_province_listview;
	
	/**
	 * Filled once by GetCounty and read by ProvinceAdapter by position; nothing clears it.
	 */
	private List<Map<String,String>> mList = new ArrayList<Map<String,String>>();
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Appended to the request URL as it stands. It is null if the intent lacks the extra.
	 */
	private String cityid = "";
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_province);
        overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
        PushAgent.getInstance(this).onAppStart();
        initAttr();
        // With no network no request is made and no message is shown, so the list stays empty.
        if(commonUtil.isNetworkAvailable()){
			new GetCounty().execute();
		}
    }

    
    private void initAttr(){
    	jp = new JSONParser(this);
    	commonUtil = new CommonUtil(this);
    	cityid = this.getIntent().getStringExtra("cityid");
    	
    	register_province_back = (ImageView) findViewById(R.id.register_province_back);
    	register_province_title = (TextView) findViewById(R.id.register_province_title);
    	// The register_province layout is shared with RegisterHighCity, so the title is set in
    	// code.
    	register_province_title.setText("选择县区");
    	register_province_listview = (ListView) findViewById(R.id.register_province_listview);
    	
    	register_province_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterHighCounty.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only the result code is tested, not requestCode. A cancelled or other result keeps this
    	// screen open for another pick.
    	if(resultCode == 666){
    		String schoolName = data.getStringExtra("schoolName");
    		String schoolId = data.getStringExtra("schoolId");
    		Intent i = new Intent();
    		i.putExtra("schoolName", schoolName);
    		i.putExtra("schoolId", schoolId);
    		// setResult must come before finish for RegisterHighCity to receive the school and
    		// forward it in turn.
    		setResult(666,i);
    		finish();
    		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
    	}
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
    
    class GetCounty extends AsyncTask<String, String, String>{
		/**
		 * Set false when the request returns null or the JSON cannot be parsed. onPostExecute then
		 * calls nonet instead of binding the list.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=cityregion&action=distlist&cityid=" + cityid + "&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					JSONArray list = data.getJSONArray("list");
					for(int i=0; i<list.length(); i++){
						JSONObject c = list.getJSONObject(i);
						Map<String,String> map = new HashMap<String,String>();
						// Each row keeps only distid, sent on to RegisterHighSchool, and distname,
						// shown in the list.
						map.put("distid",c.getString("distid"));
						map.put("distname",c.getString("distname"));
						mList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Rows added before the failing item stay in mList, but no adapter is set, so
					// none appear.
					Net = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The adapter is set even when the list is empty.
			if(Net){
				ProvinceAdapter provinceAdapter = new ProvinceAdapter();
				register_province_listview.setAdapter(provinceAdapter);
			}else{
				commonUtil.nonet();
			}
			
		}
	}
    
    class ProvinceAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return mList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The position doubles as the ID, since rows carry no numeric ID here.
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates only when no recycled row is offered. A recycled row carries its ViewHolder
			// in the tag, so findViewById runs once per row view.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(RegisterHighCounty.this).inflate(R.layout.register_province_item, null);
				holder.register_province_item_name = (TextView) convertView.findViewById(R.id.register_province_item_name);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.register_province_item_name.setText(mList.get(position).get("distname").toString());
			// A new listener is attached on every bind because recycled views move between
			// positions. The final position makes a tap send the distid of the district now shown.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(RegisterHighCounty.this,RegisterHighSchool.class);
					i.putExtra("distid", mList.get(position).get("distid").toString());
					// A child result of 666 is what makes onActivityResult forward the school and
					// close this screen.
					startActivityForResult(i, 666);
				}
			});
			return convertView;
		}
		public final class ViewHolder {
			private TextView register_province_item_name;
		}
	}
}
