/*
 * Converts between beans, maps, JSON text and fastjson objects, and reads or writes a property by
 * name on either a Map or a bean. Field lookup tries the name as given and then its camel-case
 * form, so a key such as user_name reaches a field userName. toBean also converts string values
 * aimed at map, collection, array or bean fields before it hands the map to TypeUtils.cast.
 */
package com.evvavio.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * fastjson 转换及按属性名取值、赋值（属性名可用驼峰或下划线形式）
 */
public class JsonUtil {

    /**
     * 转为 clazz 的对象（包括运行时生成的类）。src 可以是 JSONObject/Map、JSON 文本或任意对象；
     * 下划线键按驼峰属性匹配，数据库返回的 JSON 文本会转为对象、集合、数组类型的字段值
     */
    @SuppressWarnings("unchecked")
    public static <X> X toBean(Object src, Class<X> clazz) {
        // An object already of the target type is returned as is, without copying.
        if (null == src || clazz.isInstance(src)) {
            return (X) src;
        }
        if (src instanceof String) {
            return JSON.parseObject((String) src, clazz);
        }
        // A source that is not a map is first turned into a JSONObject by toJSON.
        Map<String, Object> map = src instanceof Map ? (Map<String, Object>) src : toJSON(src);
        JSONObject fixed = null;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // Only string values are candidates; a string aimed at a map, collection, array or
            // bean field is replaced by ReflectUtil.castValue's result for that field.
            if (e.getValue() instanceof String) {
                Field f = field(clazz, e.getKey());
                if (null != f && !f.getType().isInstance(e.getValue()) && isJsonTarget(f.getType())) {
                    // The copy is made on the first replacement, so the caller's map is left
                    // untouched and no copy is made when nothing changes.
                    if (null == fixed) {
                        fixed = new JSONObject(map.size());
                        fixed.putAll(map);
                    }
                    fixed.put(e.getKey(), ReflectUtil.castValue(e.getValue(), f));
                }
            }
        }
        return TypeUtils.cast(null == fixed ? map : fixed, clazz, ParserConfig.getGlobalInstance());
    }

    /**
     * A null list gives null; each element goes through toBean, keeping order and size.
     */
    public static <X> List<X> toBeanList(List<JSONObject> list, Class<X> clazz) {
        if (null == list) {
            return null;
        }
        List<X> result = new ArrayList<>(list.size());
        for (JSONObject json : list) {
            result.add(toBean(json, clazz));
        }
        return result;
    }

    /**
     * 转为 JSONObject：JSONObject 原样返回，Map 包装，文本解析，其它对象按属性转换
     */
    @SuppressWarnings("unchecked")
    public static JSONObject toJSON(Object obj) {
        if (null == obj || obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        if (obj instanceof Map) {
            // The map is wrapped, not copied, so changes made through the JSONObject show in the
            // original map.
            return new JSONObject((Map<String, Object>) obj);
        }
        if (obj instanceof String) {
            return JSON.parseObject((String) obj);
        }
        // Beans become a JSONObject of their properties through JSON.toJSON.
        return (JSONObject) JSON.toJSON(obj);
    }

    /**
     * 转为 JSONArray：JSONArray 原样返回，文本解析，集合、数组逐个转换，单个对象包成一个元素的数组
     */
    public static JSONArray toJSONArray(Object obj) {
        if (null == obj || obj instanceof JSONArray) {
            return (JSONArray) obj;
        }
        if (obj instanceof String) {
            return JSON.parseArray((String) obj);
        }
        // Collections and arrays become a JSONArray with each element converted.
        if (obj instanceof Collection || obj.getClass().isArray()) {
            return (JSONArray) JSON.toJSON(obj);
        }
        // Any other single object becomes a one-element array.
        JSONArray array = new JSONArray();
        array.add(JSON.toJSON(obj));
        return array;
    }

    /**
     * 返回新的 JSONObject，键由下划线转为驼峰（只转第一层）
     */
    public static JSONObject convertUnderlineToHump(JSONObject json) {
        if (null == json) {
            return null;
        }
        // The ordered constructor keeps the original key order; when two keys map to the same
        // camel-case name, the later one wins.
        JSONObject result = new JSONObject(json.size(), true);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            result.put(NameUtil.underlineToHump(e.getKey()), e.getValue());
        }
        return result;
    }

    /**
     * 取 Map 的键或对象的字段值；key 找不到时再按驼峰、下划线形式找
     */
    public static Object getValue(Object obj, String key) {
        if (null == obj || null == key) {
            return null;
        }
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            // containsKey lets a key stored with a null value return null without trying the other
            // spellings.
            if (map.containsKey(key)) {
                return map.get(key);
            }
            Object v = map.get(NameUtil.underlineToHump(key));
            // Tries camel case and then underscore form, so for the key userName the map is also
            // checked for user_name.
            return null != v ? v : map.get(NameUtil.humpToUnderline(key));
        }
        Field f = field(obj.getClass(), key);
        if (null == f) {
            return null;
        }
        try {
            // setAccessible lets private fields be read; an access failure becomes
            // IllegalStateException.
            f.setAccessible(true);
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 取值并转为字符串：日期按 yyyy-MM-dd HH:mm:ss，对象、集合按 JSON 文本
     */
    public static String getStringValue(Object obj, String key) {
        Object v = getValue(obj, key);
        if (null == v || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            // A new SimpleDateFormat on each call, because that class is not thread-safe.
            return new SimpleDateFormat(JSON.DEFFAULT_DATE_FORMAT).format((Date) v);
        }
        if (v instanceof Map || v instanceof Collection || v.getClass().isArray()) {
            return JSON.toJSONString(v);
        }
        return String.valueOf(v);
    }

    /**
     * 给 Map 设置键值，或给对象的字段赋值（按字段类型转换）；返回被修改的 obj。对象没有该字段时抛出 IllegalArgumentException
     */
    @SuppressWarnings("unchecked")
    public static Object setValue(Object obj, String key, Object value) {
        if (null == obj) {
            return null;
        }
        if (obj instanceof Map) {
            ((Map<String, Object>) obj).put(key, value);
            return obj;
        }
        Field f = field(obj.getClass(), key);
        // When no field is found, the raw key is passed on and ReflectUtil.setFieldValue decides
        // the outcome.
        ReflectUtil.setFieldValue(obj, null == f ? key : f.getName(), value);
        return obj;
    }

    private static Field field(Class<?> clazz, String key) {
        Field f = ReflectUtil.getField(clazz, key);
        // An underscore key falls back to its camel-case field name.
        return null != f ? f : ReflectUtil.getField(clazz, NameUtil.underlineToHump(key));
    }

    /**
     * 值以 JSON 文本保存的字段类型：Map、集合、数组、JavaBean
     */
    private static boolean isJsonTarget(Class<?> type) {
        // Anything outside java.* that is neither primitive nor enum counts as a bean, so String,
        // Date and numbers are excluded while a custom class is included.
        return Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) || type.isArray()
                || !(type.isPrimitive() || type.isEnum() || type.getName().startsWith("java."));
    }
}
