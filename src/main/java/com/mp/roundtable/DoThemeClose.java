/*
 * Background task that asks the server to close or reopen thread tid, chosen by doClose, with the
 * caller's formhash in the query. The POST has an empty body and the response is dropped, so the
 * caller learns nothing of the outcome.
 */
package com.mp.roundtable;

import android.os.AsyncTask;

import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DoThemeClose extends AsyncTask<String, String, String> {

	private boolean doClose = true;
	private String tid = "";
	private String formhash = "";
	private JSONParser jp;

	/**
	 * tid and formhash are joined into the URL as given, without encoding.
	 */
	public DoThemeClose(JSONParser jp, boolean doClose, String tid, String formhash) {
		this.jp = jp;
		this.doClose = doClose;
		this.tid = tid;
		this.formhash = formhash;
	}
	
	@Override
	protected String doInBackground(String... params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		String url = "";
		if (doClose)
			url = CommonUtil.SERVER_IP
			+ "forum.php?mod=threadamastatuscp&op=close&tid=" + tid + "&appflag=1&formhash=" + formhash;
		else 
			url = CommonUtil.SERVER_IP
			+ "forum.php?mod=threadamastatuscp&op=open&tid=" + tid + "&appflag=1&formhash=" + formhash;
		jp.makeHttpRequest(url, "POST", pairs);
		return null;
	}
}
