package com.vs98.tsapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {
	public static String formatDate(long datetime, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern,Locale.getDefault());
		Date date = new Date(datetime);
		return format.format(date);
	}

	/**
	 * A count of the phone's calendar days since the epoch as that day: formatted in UTC, it is the
	 * same in every time zone.
	 */
	public static String formatDay(int day, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern,Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(day * 24L * 3600L * 1000L));
	}

    /**
     *  判断密码是否不符合注册规则（少于6位、admin、123456或全部为同一字符），空密码返回false
     */
    public static boolean isWeakPassword(String password) {
        // Empty or null returns false, as the method comment says; it is not treated as weak.
        if(password == null || password.length() == 0) return false;
        int passwordLen = password.length();
        if(passwordLen < 6
                || password.matches("admin")
                || password.matches("123456")
                || password.replace(password.substring(0, 1), "").isEmpty()){
            return true;
        }
        return false;
    }
}
