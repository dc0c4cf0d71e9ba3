/*
 * Declares one parameter of a query interface and converts raw request strings for it:
 * strValue2type normalizes the type name once, then cast converts each string value with
 * fastjson's TypeUtils.
 */
package com.evvavio.cms.model;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询接口（QueryApi）声明的请求参数
 */
@Getter
@Setter
public class QueryParam {

    private String name;

    /** String、Integer、Long、Double、Float、BigDecimal、Boolean、Date，以 [] 结尾表示多值 */
    private String type;

    private Boolean isRequired;

    private String defaultValue;

    /**
     * 把请求中的字符串值转为参数类型（类型名不区分大小写，可带包名，空为 String）；
     * 类型以 [] 结尾时返回各值转换后的 List，否则转换第一个值
     */
    public static Object strValue2type(String[] values, String type) {
        if (null == values) {
            return null;
        }
        // A null type means string; lowercasing makes Integer, INTEGER and integer equivalent.
        String t = null == type ? "string" : type.trim().toLowerCase();
        boolean multiple = t.endsWith("[]");
        if (multiple) {
            t = t.substring(0, t.length() - 2);
        }
        // Drops any package prefix after the [] is removed: java.lang.Integer[] becomes
        // java.lang.integer, then integer, with multiple true.
        t = t.substring(t.lastIndexOf('.') + 1);
        List<Object> list = new ArrayList<>();
        for (String v : values) {
            list.add(cast(v, t));
        }
        // Every value is converted even when only the first is returned; an empty array with a
        // non-[] type makes list.get(0) throw IndexOutOfBoundsException.
        return multiple ? list : list.get(0);
    }

    /**
     * Expects the already lowercased, prefix-free name; any other name, string included, returns
     * the text unchanged.
     */
    private static Object cast(String value, String type) {
        switch (type) {
            case "integer":
            case "int":
                return TypeUtils.castToInt(value);
            case "long":
                return TypeUtils.castToLong(value);
            case "double":
                return TypeUtils.castToDouble(value);
            case "float":
                return TypeUtils.castToFloat(value);
            case "bigdecimal":
                return TypeUtils.castToBigDecimal(value);
            case "boolean":
                return TypeUtils.castToBoolean(value);
            case "date":
                return TypeUtils.castToDate(value);
            default:
                return value;
        }
    }
}
