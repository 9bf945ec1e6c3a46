/*
 * Background task that likes or unlikes thread tid, with the op chosen by doLike and the caller's
 * formhash in the query. The response is ignored and null is returned.
 */
package com.mp.roundtable;

import android.os.AsyncTask;

import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DoThemeLike extends AsyncTask<String, String, String> {

	private boolean doLike = true;
	private String tid = "";
	private String formhash = "";
	private JSONParser jp;
	
	public DoThemeLike(JSONParser jp, boolean doLike, String tid,
			String formhash) {
		this.jp = jp;
		this.doLike = doLike;
		this.tid = tid;
		this.formhash = formhash;
	}

	@Override
	protected String doInBackground(String... params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		String url = "";
		if (doLike)
			url = CommonUtil.SERVER_IP + "forum.php?mod=threadlikecp&op=like&tid="
					+ tid + "&formhash=" + formhash + "&appflag=1";
		else
			url = CommonUtil.SERVER_IP + "forum.php?mod=threadlikecp&op=unlike&tid="
					+ tid + "&formhash=" + formhash + "&appflag=1";

		// This task uses GET with an empty pairs list, so all its data travels in the URL.
		jp.makeHttpRequest(url, "GET", pairs);
		return null;
	}

}
