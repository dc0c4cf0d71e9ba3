/*
 * Validates one field value against a Check kind and throws AppErrorException on failure. Null is
 * settled first through nullable; otherwise the value is turned to text and tested by the chosen
 * rule, with number and between shared by the numeric and length checks.
 */
package com.evvavio.util;

import com.evvavio.enums.Check;
import com.evvavio.exception.AppErrorException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 字段值校验
 */
public class CheckUtil {

    /**
     * Whole-string match: one @, a dot in the domain part and a final suffix of at least two
     * letters.
     */
    private static final Pattern EMAIL = Pattern.compile("[\\w.%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    /**
     * Accepts exactly 11 digits starting with 1, with a second digit from 3 to 9.
     */
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

    /**
     * 按 check 校验一个字段值，不通过时抛出 AppErrorException（消息为 msg，msg 为空时用默认消息）。
     * 值为 null 时：nullable 为 false 则不通过，否则不再校验。
     *
     * @param field 字段名
     * @param value 字段值
     * @param check 校验类型
     * @param nullable 是否允许为 null
     * @param express 校验表达式（REGEX 的正则，LENGTH、RANGE 的 "最小,最大"）
     * @param msg 不通过时的提示
     */
    public static void checkAddField(String field, Object value, Check check, Boolean nullable, String express, String msg) {
        if (null == value) {
            // Only an explicit false rejects null; a null nullable counts as allowed.
            if (Boolean.FALSE.equals(nullable)) {
                fail(null != msg && !msg.isEmpty() ? msg : "参数：" + field + " 值不能为空");
            }
            return;
        }
        // Without a check kind any non-null value passes.
        if (null == check) {
            return;
        }
        String text = String.valueOf(value);
        boolean ok;
        switch (check) {
            case NOT_BLANK:
                // Empty collections, maps and arrays fail; any other value fails when its text is
                // blank, such as "  ".
                ok = value instanceof Collection ? !((Collection<?>) value).isEmpty()
                        : value instanceof Map ? !((Map<?, ?>) value).isEmpty()
                        : value.getClass().isArray() ? Array.getLength(value) > 0
                        : !text.trim().isEmpty();
                break;
            case REGEX:
                // An empty pattern passes everything; the pattern is compiled on each call and
                // must match the whole text.
                ok = null == express || express.isEmpty() || Pattern.compile(express).matcher(text).matches();
                break;
            case LENGTH:
                // Length is the character count of the text form, so the number 123 has length 3.
                ok = between(new BigDecimal(text.length()), express);
                break;
            case RANGE:
                // A non-numeric value fails RANGE instead of throwing.
                ok = null != number(value, text) && between(number(value, text), express);
                break;
            case NUMBER:
                ok = null != number(value, text);
                break;
            case EMAIL:
                ok = EMAIL.matcher(text).matches();
                break;
            case MOBILE:
                ok = MOBILE.matcher(text).matches();
                break;
            default:
                ok = true;
        }
        if (!ok) {
            fail(null != msg && !msg.isEmpty() ? msg
                    : "参数：" + field + " 值 " + text + " 不符合要求(" + check + (null == express || express.isEmpty() ? "" : " " + express) + ")");
        }
    }

    private static void fail(String msg) {
        throw new AppErrorException(msg);
    }

    private static BigDecimal number(Object value, String text) {
        if (value instanceof Boolean) {
            return null;
        }
        try {
            // The trimmed text is parsed, so " 12.5 " is accepted, as is exponent form such as
            // "1e3".
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * express 为 "最小,最大"，任一端为空表示不限
     */
    private static boolean between(BigDecimal v, String express) {
        if (null == express || express.trim().isEmpty()) {
            return true;
        }
        // Limit -1 keeps empty trailing parts, so "5," sets only a minimum and ",10" only a
        // maximum; both ends are inclusive, so 10 passes "1,10".
        String[] mm = express.split(",", -1);
        String min = mm[0].trim();
        String max = mm.length > 1 ? mm[1].trim() : "";
        // A bound that is not a number makes BigDecimal throw NumberFormatException out of the
        // check.
        return (min.isEmpty() || v.compareTo(new BigDecimal(min)) >= 0) && (max.isEmpty() || v.compareTo(new BigDecimal(max)) <= 0);
    }
}
