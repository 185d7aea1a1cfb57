/*
 * Loads images from URLs into ImageViews. DisplayImage records which URL each view wants and
 * serves a cached bitmap at once if there is one. Otherwise it downloads on a three-thread pool,
 * caches the result and posts it to the main thread, where it is applied only if the view still
 * wants that URL. The cache and pool are static and shared by all instances, while the view map
 * belongs to one instance.
 */
package com.mobile.liangfang.loadwebimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.mobile.liangfang.util.HttpRequest;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载: 后台线程下载, 内存缓存, 在主线程设到ImageView上.
 * 同一个ImageView只显示最后一次请求的图片.
 */
public class ImageLoader {
	// 进程内共用的内存缓存(按字节计, 可用内存的1/8)
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counts bytes per bitmap, e.g. 100x100 at 4 bytes per pixel gives 400 x 100 = 40000.
			// The total is held under an eighth of maxMemory, such as 32 MB when maxMemory is 256
			// MB.
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp;
				try {
					bmp = HttpRequest.getHttpBitmap(url);
				} catch (Exception e) {
					Log.d("ImageLoader", "load failed: " + url);
					return;
				}
				// A null bitmap or a failed download leaves the view unchanged and caches nothing,
				// so the next DisplayImage for that URL tries again.
				if (bmp == null)
					return;
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 期间该View又请求了别的图片时不覆盖
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}
}
