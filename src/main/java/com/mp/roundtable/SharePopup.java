/*
 * Shows a full-width popup at the bottom of the activity's window with share buttons, and routes
 * each tap to a system action. SMS and email get an ACTION_SENDTO intent filled with the share
 * text. The copy button puts only the link on the clipboard, and cancel does nothing. Every other
 * registered button falls through to a plain-text ACTION_SEND chooser. Whatever was tapped, the
 * popup is dismissed afterwards.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.mp.roundtable.utils.MyApplication;

/**
 * 底部分享弹窗：社交平台交给系统分享，短信、邮件直接发送，复制链接到剪贴板。
 */
public class SharePopup implements View.OnClickListener {
	private final Activity activity;
	private final String title;
	private final String content;
	private final String url;
	private final PopupWindow popup;

	/**
	 * Construction inflates, wires and shows the popup at once, so a caller only needs to create
	 * an instance.
	 */
	public SharePopup(Activity activity, String title, String content, String imageUrl, String url) {
		this.activity = activity;
		this.title = title;
		this.content = content;
		this.url = url;
		View view = LayoutInflater.from(activity).inflate(R.layout.share_popup, null);
		int[] ids = { R.id.share_qq, R.id.share_qzone, R.id.share_weixin, R.id.share_pengyouquan, R.id.share_sina,
				R.id.share_message, R.id.share_email, R.id.share_fuzhi, R.id.share_popup_cancel };
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(this);
		}
		// The final true makes the popup focusable, so it takes touches and the back key while it
		// is open.
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setAnimationStyle(R.style.pop_anim);
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onClick(View v) {
		// The same combined text is used for SMS and the chooser; email splits it, with the title
		// as subject and content plus url as body.
		String text = title + " " + content + " " + url;
		switch (v.getId()) {
		case R.id.share_message:
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			sms.putExtra("sms_body", text);
			activity.startActivity(sms);
			break;
		case R.id.share_email:
			Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			mail.putExtra(Intent.EXTRA_SUBJECT, title);
			mail.putExtra(Intent.EXTRA_TEXT, content + " " + url);
			activity.startActivity(mail);
			break;
		case R.id.share_fuzhi:
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the url goes on the clipboard; the title serves as the clip label.
			clipboard.setPrimaryClip(ClipData.newPlainText(title, url));
			MyApplication.ShowToast(activity, "已复制链接");
			break;
		case R.id.share_popup_cancel:
			break;
		// All remaining ids registered in the constructor land here and share one generic chooser.
		default:
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, title);
			send.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(Intent.createChooser(send, "分享到"));
			break;
		}
		// Runs after every branch, including cancel, so any tap closes the popup.
		popup.dismiss();
	}
}
