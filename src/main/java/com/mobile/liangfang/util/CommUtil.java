/*
 * Static helpers that check whether external storage is mounted, whether an active network is
 * available, and whether a string matches the accepted mobile-number pattern.
 */
package com.mobile.liangfang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommUtil {

	public static boolean isExitsSdcard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	  //判断 手机是否有网络连接
	  public static boolean isNetConnected(Context context){
		  boolean flag = false;
		  ConnectivityManager ConnectivityManager = (ConnectivityManager) 
				  context.getSystemService(Context.CONNECTIVITY_SERVICE);//获得ConnectivityManager对象
		  NetworkInfo Info = ConnectivityManager.getActiveNetworkInfo();//获得当前活动的网络
		  // False both when there is no active network at all (null) and when one exists but is
		  // not available.
		  if (Info != null && Info.isAvailable()) {//如果可用
		  	flag = true;//则为true
		  } else {//否则为false
		  	L.i("没有可用网络");
		  }
		  return flag;
	  }
	  
	  /** 
	   * 输入手机号码验证
	   */
	  public static boolean isMobileNO(String mobiles)

	   {
	       // 正则表达式：验证手机号
	       String regexMobile = "^(13[4-9]|15[7-9]|15[0-2]|18[2-4]|18[7-8]|147|178)[0-9]{8}$";

	       // Accepts exactly 11 digits: a listed three-digit prefix followed by 8 digits. For
	       // example, "13812345678" passes via 13[4-9], while "13012345678" fails.
	       Pattern p = Pattern.compile(regexMobile);

	       Matcher m = p.matcher(mobiles);
	       System.out.println(m.matches()+"---");

	       return m.matches();

	   }

}
