/*
 * Returns the temporary upload image inside the app folder, creating the folder first; every call
 * names the same path.
 */
package com.mp.roundtable.utils;

import android.os.Environment;

import java.io.File;

/**
 * 上传图片用的临时文件。
 */
public class UploadImageUtils {
	public File getTempFile() {
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + CommonUtil.CREATE_FOLDER);
		folder.mkdirs();
		return new File(folder, "upload_temp.jpg");
	}
}
