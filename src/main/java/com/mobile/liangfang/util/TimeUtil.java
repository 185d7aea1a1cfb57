package com.mobile.liangfang.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 消息时间的显示格式
 */
public class TimeUtil {

	/** 聊天界面: 今天 "HH:mm", 昨天 "昨天 HH:mm", 今年 "MM-dd HH:mm", 更早 "yyyy-MM-dd HH:mm" */
	public static String getChatTime(Long time) {
		if (time == null)
			return "";
		int days = daysAgo(time);
		if (days == 0)
			return format("HH:mm", time);
		if (days == 1)
			return "昨天 " + format("HH:mm", time);
		return format(sameYear(time) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", time);
	}

	/** 最近会话列表: 今天 "HH:mm", 昨天 "昨天", 今年 "MM-dd", 更早 "yyyy-MM-dd" */
	public static String getMinTime(long time) {
		int days = daysAgo(time);
		if (days == 0)
			return format("HH:mm", time);
		if (days == 1)
			return "昨天";
		return format(sameYear(time) ? "MM-dd" : "yyyy-MM-dd", time);
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** time所在日期距今天几天(今天为0, 将来为负) */
	private static int daysAgo(long time) {
		Calendar today = startOfDay(System.currentTimeMillis());
		Calendar day = startOfDay(time);
		long diff = today.getTimeInMillis() - day.getTimeInMillis();
		return (int) Math.round(diff / 86400000.0);
	}

	private static Calendar startOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static boolean sameYear(long time) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return now.get(Calendar.YEAR) == c.get(Calendar.YEAR);
	}
}
