/*
 * Creates the app's folder, its image cache folder and the download folder; mkdirs also builds
 * missing parents and leaves existing folders as they are.
 */
package com.mp.roundtable.utils;

import android.os.Environment;

import java.io.File;

/**
 * 在 SD 卡上创建应用的文件夹。
 */
public class FileControl {
	public void createFolder() {
		String root = Environment.getExternalStorageDirectory().getPath();
		new File(root + CommonUtil.CREATE_FOLDER).mkdirs();
		new File(root + CommonUtil.IMG_CACH).mkdirs();
		new File(CommonUtil.DOWNLOAD_PATH).mkdirs();
	}
}
