/*
 * Keeps HTTP cookies both in an in-memory map, which requests read, and in a private
 * SharedPreferences file, which reloads them in the next process. Every change writes both sides
 * under the same key, the name followed by the domain, and each cookie is stored as a small JSON
 * object with its name, value, domain, path and optional expiry.
 */
package com.mp.roundtable.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie 存储：保存在 SharedPreferences 中，重启应用后登录状态仍在。
 */
public class PersistentCookieStore implements CookieStore {
	private static final String COOKIE_PREFS = "CookiePrefsFile";
	/**
	 * Insertion-ordered, so getCookies returns cookies in the order they were first added or
	 * loaded; replacing a cookie under an existing key keeps its place.
	 */
	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();
	private final SharedPreferences prefs;

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		// Saved entries that cannot be parsed are skipped, and expired ones are left out of memory
		// but stay in the file until clearExpired, clear or a matching addCookie removes them.
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				Cookie cookie = decode(new JSONObject(entry.getValue().toString()));
				if (!cookie.isExpired(new Date())) {
					cookies.put(entry.getKey(), cookie);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		// For a cookie named "sid" on domain "forum.example" the key is "sidforum.example"; a null
		// domain gives "sidnull" through string concatenation, and a same-named cookie on another
		// domain is kept separately.
		String key = cookie.getName() + cookie.getDomain();
		SharedPreferences.Editor editor = prefs.edit();
		// An already expired cookie is how a server deletes one, so it removes the stored entry
		// instead of saving it.
		if (cookie.isExpired(new Date())) {
			cookies.remove(key);
			editor.remove(key);
		} else {
			cookies.put(key, cookie);
			editor.putString(key, encode(cookie).toString());
		}
		// commit writes synchronously, so the file matches memory when this method returns.
		editor.commit();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		// Returns a copy, so callers may iterate it while other threads add cookies.
		return new ArrayList<Cookie>(cookies.values());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean cleared = false;
		SharedPreferences.Editor editor = prefs.edit();
		for (Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Cookie> entry = it.next();
			if (entry.getValue().isExpired(date)) {
				editor.remove(entry.getKey());
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the map.
				it.remove();
				cleared = true;
			}
		}
		editor.commit();
		return cleared;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		prefs.edit().clear().commit();
	}

	/**
	 * Only name, value, domain, path and expiry survive a restart; no other cookie attribute is
	 * written.
	 */
	private static JSONObject encode(Cookie cookie) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			json.put("domain", cookie.getDomain());
			json.put("path", cookie.getPath());
			if (cookie.getExpiryDate() != null) {
				// Stored as epoch milliseconds; a cookie without an expiry is saved with none and
				// so is never treated as expired after a reload.
				json.put("expiry", cookie.getExpiryDate().getTime());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static Cookie decode(JSONObject json) throws JSONException {
		BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.getString("value"));
		// A domain or path that was null was never written, so it comes back as null here.
		cookie.setDomain(json.optString("domain", null));
		cookie.setPath(json.optString("path", null));
		if (json.has("expiry")) {
			cookie.setExpiryDate(new Date(json.getLong("expiry")));
		}
		return cookie;
	}
}
