/*
 * Turns request text into Date bounds for range queries: both public methods share toDate, which
 * parses with fastjson TypeUtils and, for date-only input, moves the time to the first or last
 * millisecond of that day.
 */
package com.evvavio.util;

import com.alibaba.fastjson.util.TypeUtils;
import com.evvavio.exception.AppErrorException;

import java.util.Calendar;
import java.util.Date;

/**
 * 查询区间的起止时间
 */
public class DateUtil {

    /**
     * 开始时间：只有日期（如 2024-01-31）时取当天 00:00:00.000，带时间时按原值；空串为 null
     */
    public static Date str2StartDate(String value) {
        return toDate(value, false);
    }

    /**
     * 结束时间：只有日期（如 2024-01-31）时取当天 23:59:59.999，带时间时按原值；空串为 null
     */
    public static Date str2EndDate(String value) {
        return toDate(value, true);
    }

    private static Date toDate(String value, boolean end) {
        if (null == value || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim();
        Date date;
        try {
            // Slashes become dashes first so slash-separated dates parse like dashed ones; any
            // parse failure is reported as AppErrorException carrying the original text.
            date = TypeUtils.castToDate(v.replace('/', '-'));
        } catch (Exception e) {
            date = null;
        }
        if (null == date) {
            throw new AppErrorException("时间格式错误: " + value);
        }
        // yyyy-MM-dd / yyyyMMdd 只有日期部分
        boolean dateOnly = v.length() <= 10 && !v.matches("\\d{11,}");
        if (dateOnly) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.set(Calendar.HOUR_OF_DAY, end ? 23 : 0);
            c.set(Calendar.MINUTE, end ? 59 : 0);
            c.set(Calendar.SECOND, end ? 59 : 0);
            c.set(Calendar.MILLISECOND, end ? 999 : 0);
            date = c.getTime();
        }
        return date;
    }
}
