/*
 * Storage helpers: one picks the SDK's data root, on external storage when it is mounted and in
 * app-private files otherwise, and the other deletes files recursively.
 */
package com.selrilin.sdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CommonUtils {

    /**
     * SD卡是否可用
     */
    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * SDK数据根目录：有SD卡时为 SD卡/包名，否则为应用私有files目录
     */
    public static String getDataDir(Context context) {
        if (isExitsSdcard()) {
            // The package name keeps each app's data in its own folder on shared storage.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + context.getPackageName();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * 删除文件或整个目录
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // This runs after the children are gone, since a directory must be empty to be deleted;
        // when listFiles returns null the child step is simply skipped.
        file.delete();
    }
}
