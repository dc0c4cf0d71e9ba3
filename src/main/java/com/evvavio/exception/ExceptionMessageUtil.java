/*
 * Pulls the offending column name out of database "Unknown column" errors by matching a regex
 * against the exception's whole stack trace text, once for ORDER BY and once for the select list.
 */
package com.evvavio.exception;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从数据库异常信息中提取出错字段。
 */
public class ExceptionMessageUtil {

    private static final Pattern UNKNOWN_ORDER = Pattern.compile("Unknown column '([^']*)' in 'order clause'");

    private static final Pattern UNKNOWN_COLUMN = Pattern.compile("Unknown column '([^']*)' in 'field list'");

    /**
     * 无效的排序字段
     */
    public static String getSqlUnknownOrder(Exception e) {
        return find(UNKNOWN_ORDER, e);
    }

    /**
     * 无效的查询字段
     */
    public static String getSqlUnknownColumn(Exception e) {
        return find(UNKNOWN_COLUMN, e);
    }

    /** 匹配到的字段名 (去掉表别名)，未匹配时为 null */
    private static String find(Pattern pattern, Exception e) {
        // Searching the full trace also finds the message on any nested cause, not only the top
        // exception.
        Matcher m = pattern.matcher(ExceptionMessage.getStackTrace(e));
        if (!m.find()) {
            return null;
        }
        String column = m.group(1);
        // Example: t.name becomes name; a name without a dot stays whole because lastIndexOf
        // returns -1.
        return column.substring(column.lastIndexOf('.') + 1);
    }
}
