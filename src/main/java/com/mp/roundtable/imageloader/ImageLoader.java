/*
 * Loads bitmaps into ImageViews through one shared instance. The memory LRU cache is checked
 * first, on the calling thread. On a miss, a three-thread pool decodes a local file, or for remote
 * URLs reads a disk copy or downloads one. Decoded bitmaps go into the memory cache and are posted
 * to the main thread, where they are applied only if the view's tag still holds the same URL.
 */
package com.mp.roundtable.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.mp.roundtable.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片：内存缓存、SD 卡缓存，网络或本地文件。
 */
public class ImageLoader {
	private static ImageLoader instance;
	private final LruCache<String, Bitmap> memoryCache;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader() {
		// The cache is sized in bytes: one eighth of the maximum heap, e.g. a 64 MB limit gives 8
		// MB, matched by sizeOf returning bytes per row times height.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances, each with its own
	 * thread pool.
	 */
	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * @param remote true 为网络地址，false 为本地文件路径
	 */
	public void loadImage(final String url, final ImageView view, final boolean remote) {
		// Tagging first lets a later call on a recycled view overwrite the tag, so the pending
		// result for this URL is then dropped.
		view.setTag(url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = remote ? loadRemote(url) : BitmapFactory.decodeFile(url);
				// A failed decode or download leaves the view untouched, so any placeholder the
				// caller set stays.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 列表中的 View 会被复用，只在仍指向这个地址时显示
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap loadRemote(String url) {
		// The disk cache file is named by the hex hash of the URL, e.g. a hashCode of 255 gives
		// the name ff.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + CommonUtil.IMG_CACH,
				Integer.toHexString(url.hashCode()));
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The download goes to the disk file first and is decoded from there, so a later
			// memory-cache miss is served from disk without the network.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
