/*
 * Converts names between camelCase and snake_case, plus a helper that capitalizes the first
 * letter. Both conversions pass null through and leave text already in the target form unchanged,
 * so calling them again is harmless.
 */
package com.evvavio.util;

/**
 * 驼峰与下划线命名互转。两个方向都是幂等的：已转换过的名称原样返回。
 */
public class NameUtil {

    /**
     * 驼峰转下划线: deptId -> dept_id, DeptId -> dept_id; dept_id 不变
     */
    public static String humpToUnderline(String name) {
        if (null == name) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore is added at the start or after an existing underscore, so "DeptId"
                // gives "dept_id" and "dept_Id" gives "dept_id", while "userID" gives "user_i_d".
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '_') {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 下划线转驼峰: dept_id -> deptId; deptId 不变
     */
    public static String underlineToHump(String name) {
        // Text without an underscore is returned as is, including camelCase input and all-upper
        // text.
        if (null == name || name.indexOf('_') == -1) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_') {
                // Underscores are dropped; only one that follows output text upper-cases the next
                // letter, so "_id" gives "id", "a__b" gives "aB" and a trailing underscore is
                // lost.
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * 首字母大写: name -> Name
     */
    public static String toStartHump(String name) {
        if (null == name || name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
