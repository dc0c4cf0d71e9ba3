/*
 * Generic API response envelope with Lombok accessors for every field except item, which has
 * key-based methods in place of a map getter and setter. The map is created on the first setItem,
 * so a response without items keeps a null map.
 */
package com.evvavio.model.web;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 接口返回结果: code 0 成功，-1 错误，-2 警告/提示；分页查询时带 total、page、pager。
 * item 为服务端附加的键值，不随结果输出。
 *
 * @param <T> 结果类型
 */
@Getter
@Setter
@NoArgsConstructor
public class Response<T> {

    private Integer code;

    private String message;

    private T result;

    private Integer total;

    private Integer page;

    private Integer pager;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Map<String, Object> item;

    public Response(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Response(Integer code, String message, T result) {
        this(code, message);
        this.result = result;
    }

    public void setItem(String key, Object value) {
        if (null == item) {
            item = new HashMap<>();
        }
        item.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a stored null; other values come back through
     * toString, so an Integer 5 is returned as "5".
     */
    public String getItemValue(String key) {
        Object value = null == item ? null : item.get(key);
        return null == value ? null : value.toString();
    }
}
