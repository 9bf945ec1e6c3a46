/*
 * Sends one HTTP request per call and parses the reply body as a JSON object. Each call builds its
 * own client but hands it the application's single cookie store, so a login made through one call
 * is carried by every later call from any screen. Any failure, from the network to a body that is
 * not a JSON object, is printed and turned into a null return, so callers must check for null.
 */
package com.mp.roundtable.utils;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;

/**
 * 请求服务器并解析返回的 JSON；Cookie 使用应用唯一的 PersistentCookieStore。
 */
@SuppressWarnings("deprecation")
public class JSONParser {
	private final Context context;

	public JSONParser(Context context) {
		this.context = context;
	}

	/**
	 * @return 解析后的返回内容，网络或解析失败时为 null
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		DefaultHttpClient client = new DefaultHttpClient();
		// The context's application must be MyApplication, or this cast throws before the try and
		// so outside the null-returning path.
		client.setCookieStore(((MyApplication) context.getApplicationContext()).getCookies());
		try {
			HttpUriRequest request;
			// Only the exact string "POST" sends a form body; any other method, including "post",
			// becomes a GET, and params are then not sent.
			if ("POST".equals(method)) {
				HttpPost post = new HttpPost(url);
				// Form fields are URL-encoded as UTF-8, so values with spaces or ampersands, such
				// as "A & B", reach the server intact.
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			} else {
				request = new HttpGet(url);
			}
			HttpResponse response = client.execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// Trimming drops whitespace around the body before it is parsed.
			return new JSONObject(body.trim());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike, releasing the connections of this call's
			// client, which is not reused.
			client.getConnectionManager().shutdown();
		}
	}
}
