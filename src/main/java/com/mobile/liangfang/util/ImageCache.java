package com.mobile.liangfang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

/**
 * Image files under the app's files or cache directory, valid for a period measured from their
 * last-modified time.
 */
public class ImageCache {
    // 上下文
    private Context context;
    // 缓存目录(包含文件前缀)
    private String cachePath;
    // 有效期(单位:毫秒),小于等于0则不限制有效期
    private long validity = DateUtils.HOUR_IN_MILLIS;

    /**
     * 创建图片缓存目录工具类,默认有效期为1小时.
     *
     * @param context
     *        上下文
     */
    public ImageCache(Context context) {
        // cachePath stays null, so files go directly under the base directory.
        this.context = context;
    }

    /**
     * 创建图片缓存目录工具类.
     *
     * @param context
     *        上下文
     * @param validity
     *        有效期(单位:毫秒),小于等于0则不限制有效期
     */
    public ImageCache(Context context, long validity) {
        this.context = context;
        this.validity = validity;
    }

    /**
     *
     * 创建图片缓存目录工具类.
     *
     * @param context
     *        上下文
     * @param cachePath
     *        缓存路径，如test目录
     *        类似/data/data/&lt;application package&gt;/files/test/目录
     */
    public ImageCache(Context context, String cachePath) {
        this.context = context;
        this.cachePath = cachePath;
        // 构建目录
        File file = getDiskCacheDir(context, this.cachePath);
        if (!file.exists()) {
            // The directory is only created by this constructor.
            file.mkdirs();
        }
    }

    /**
     * 根据文件名生成缓存图片并返回uri.
     *
     * @param imgName
     *          图片名称
     * @return 生成的uri
     */
    public Uri getImageUri(long imgName) {
        File imgFile = getImageFile(imgName);
        return getImageUri(imgFile);
    }

    /**
     * 根据文件名生成缓存图片并返回uri.
     *
     * @param imgName
     *          图片名称
     * @return 生成的uri
     */
    public Uri getImageUri(String imgName) {
        File imgFile = getImageFile(imgName);
        return getImageUri(imgFile);
    }

    /**
     * 根据文件生成缓存图片并返回uri.
     * 
     * @param imgFile
     *            图片文件对象
     * @return 生成的uri
     */
    public Uri getImageUri(File imgFile) {
        // Missing files and directories give null, as do expired files, which are not deleted.
        // With validity 3600000, a file modified 3599999 ms ago gives a URI; one modified 3600000
        // ms ago gives null.
        if (imgFile.exists() && imgFile.isFile()) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long lastModifyTime = imgFile.lastModified();
            long intervalTime = currentTime - lastModifyTime;

            // 计算当前的图片时间戳，判断是否可用
            if (validity <= 0 || intervalTime < this.validity) {
                return Uri.fromFile(imgFile);
            }
        }
        return null;
    }

    /**
     * 保存图片缓存
     *
     * @param bmp
     *            图片bitmap
     * @param imgName
     *            图片名称，默认以jpg结尾
     * @return 有图片缓存返回true，否则返回false
     */
    public boolean saveImageCache(Bitmap bmp, long imgName) {
        File imgFile = getImageFile(imgName);
        return saveImageCache(bmp, imgFile);
    }

    /**
     * 保存图片缓存
     *
     * @param bmp
     *            图片bitmap
     * @param imgName
     *          图片名称(包含后缀名)
     * @return 有图片缓存返回true，否则返回false
     */
    public boolean saveImageCache(Bitmap bmp, String imgName) {
        File imgFile = getImageFile(imgName);
        return saveImageCache(bmp, imgFile);
    }

    /**
     * 保存图片缓存
     *
     * @param bmp
     *            图片bitmap
     * @param imgFile
     *            图片文件
     * @return 文件无法创建或写入返回false，否则返回true
     */
    public boolean saveImageCache(Bitmap bmp, File imgFile) {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(imgFile));
            // JPEG at quality 100. A file that cannot be opened or written returns false.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 获取图片文件.
     *
     * @param imgName
     *            图片名称，默认以jpg结尾
     * @return 图片文件
     */
    public File getImageFile(long imgName) {
        // e.g. 1234 → "1234.jpg".
        String strImageName = String.format(Locale.getDefault(), "%d.jpg", imgName);
        // 构造缓存文件
        return getImageFile(strImageName);
    }

    /**
     * 获取图片文件.
     *
     * @param imgName
     *            图片名称(包含后缀名)
     * @return 图片文件
     */
    public File getImageFile(String imgName) {
        String path = imgName;
        if (isNotEmpty(this.cachePath)) {
            // With cachePath "test", "1234.jpg" becomes "test/1234.jpg" under the base directory.
            path = this.cachePath + File.separator + imgName;
        }
        // 构造缓存文件
        return getDiskCacheDir(this.context, path);
    }

    /**
     * 获取本地存储缓存文件
     * @param context 上下文
     * @param path 文件路径
     */
    public static File getDiskCacheDir(Context context, String path) {
        String cachePath;
        // Either branch is app-internal storage. The choice can change between calls with the
        // storage state, so a file saved under one base may not be found under the other.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cachePath = context.getFilesDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        // An empty path returns the base directory itself.
        if ("".equals(path)) {
            return new File(cachePath);
        } else {
            return new File(cachePath + File.separator + path);
        }
    }

    /**
     * 判断字符串是为null&&\"\"(返回false),不为null&&\"\"(返回true)
     * @param text 文本
     */
    public boolean isNotEmpty(String text) {
        return !(text == null || "".equals(text));
    }
}
