/*
 * Background task that POSTs a delete request for thread tid, with formhash and submitdelete=1 in
 * the query and an empty body. The reply is discarded and null is returned, so success is never
 * reported back.
 */
package com.mp.roundtable;

import android.os.AsyncTask;

import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DoThemeDelete extends AsyncTask<String, String, String>{
	private String tid = "";
	private String formhash = "";
	private JSONParser jp;

	public DoThemeDelete(JSONParser jp, String tid, String formhash) {
		this.jp = jp;
		this.tid = tid;
		this.formhash = formhash;
	}

	@Override
	protected String doInBackground(String... params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		String url = "";
		url = CommonUtil.SERVER_IP
				+ "forum.php?mod=threaddeletecp&op=delete&tid=" + tid
				+ "&formhash=" + formhash + "&appflag=1&submitdelete=1";
		jp.makeHttpRequest(url, "POST", pairs);
		return null;
	}
}
