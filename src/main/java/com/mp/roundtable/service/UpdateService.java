/*
 * Downloads the app's install package in the background while an ongoing notification shows
 * progress, then opens the system installer. onStartCommand builds the channel and custom
 * RemoteViews, shows 0%, and starts a worker thread. The worker calls download, which streams the
 * file to disk and refreshes the shared builder and views in five-percent steps. When the download
 * ends the notification is cancelled. The installer is launched only if a file was produced, and
 * the service stops itself either way.
 */
package com.mp.roundtable.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本安装包，通知栏显示进度，完成后打开安装界面。
 */
public class UpdateService extends Service {
	/**
	 * One notification id, so every progress update replaces the same entry and the final cancel
	 * removes it.
	 */
	private static final int NOTIFY_ID = 1;
	private static final String CHANNEL = "update";
	private NotificationManager manager;
	private Notification.Builder builder;
	private RemoteViews views;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification title falls back to the app name when the start intent, or its app_name
		// extra, is missing.
		String appName = intent != null && intent.getStringExtra("app_name") != null
				? intent.getStringExtra("app_name") : getString(R.string.app_name);
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android 8.0 and later need a channel before posting; low importance keeps the repeated
		// progress updates silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL);
		} else {
			builder = new Notification.Builder(this);
		}
		views = new RemoteViews(getPackageName(), R.layout.notification_item);
		views.setTextViewText(R.id.notificationTitle, appName);
		builder.setSmallIcon(R.drawable.notification).setContent(views).setOngoing(true);
		showProgress(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File apk = download();
				manager.cancel(NOTIFY_ID);
				if (apk != null) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					// Needed because the installer is started from a service context, which has no
					// task of its own.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
				stopSelf();
			}
		}).start();
		// Not sticky: if the process is killed, the service is not restarted and the download is
		// not resumed.
		return START_NOT_STICKY;
	}

	private void showProgress(int percent) {
		views.setTextViewText(R.id.notificationPercent, percent + "%");
		views.setProgressBar(R.id.notificationProgress, 100, percent, false);
		// Rebuilds and reposts the whole notification; the worker thread calls this directly.
		manager.notify(NOTIFY_ID, builder.build());
	}

	private File download() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(CommonUtil.SERVER_APK).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// Content length is -1 when the server does not send it; progress then stays at 0%
			// until the final 100%.
			int total = conn.getContentLength();
			File folder = new File(CommonUtil.DOWNLOAD_PATH);
			folder.mkdirs();
			File apk = new File(folder, "coly.apk");
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int len, done = 0, shown = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				// Long arithmetic keeps done * 100 from overflowing an int past about 21 MB.
				// Example: 3,000,000 of 10,000,000 bytes gives 30.
				int percent = total > 0 ? (int) (done * 100L / total) : 0;
				// Posts only after at least five more percent, e.g. with shown at 30 it skips 31
				// to 34 and posts at 35 or above.
				if (percent >= shown + 5) {
					shown = percent;
					showProgress(percent);
				}
			}
			out.close();
			in.close();
			showProgress(100);
			return apk;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
