/*
 * Replaces each ${name} placeholder in a template with a value from a map, using the JSON object
 * or a single name and value pair. Lookup goes through JsonUtil.getStringValue, and a missing or
 * null value becomes the empty string.
 */
package com.evvavio.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ${name} 模板：把模板中的 ${name} 换成数据中的值，没有值时换成空串
 */
public class StringTemplateUtil {

    /**
     * Captures the text up to the first "}" and trims it, so "${ bean }" looks up "bean";
     * placeholders do not nest.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{\\s*([^}]*?)\\s*}");

    /**
     * 用 data 的键值填充模板（键可用驼峰或下划线形式）
     */
    public static String getString(String template, JSONObject data) {
        // With null data every placeholder becomes empty.
        return fill(template, null == data ? Collections.emptyMap() : data);
    }

    /**
     * 用一个变量填充模板，如 getString("添加${bean}", "bean", "用户") 为 "添加用户"
     */
    public static String getString(String template, String name, String value) {
        return fill(template, Collections.singletonMap(name, value));
    }

    private static String fill(String template, Map<String, ?> data) {
        // A null template gives null, not "".
        if (null == template) {
            return null;
        }
        Matcher m = VAR.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = JsonUtil.getStringValue(data, m.group(1));
            // quoteReplacement keeps "$" and "\" in values literal instead of being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(null == v ? "" : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
