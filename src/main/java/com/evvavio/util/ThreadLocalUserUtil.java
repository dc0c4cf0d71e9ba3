/*
 * Holds per-request context in three TransmittableThreadLocals: the user, a map of named codes and
 * a map of table names per entity class. Both maps are created lazily on the first set in a
 * thread, and their copy and childValue overrides give async or child threads a HashMap copy, so
 * later writes on either side are not shared. Each local is cleared by its own remove method.
 */
package com.evvavio.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.TransmittableThreadLocal;
import com.evvavio.model.IUser;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前请求的上下文：用户、按名称存放的编码（tenantCode、menuCode、dirCode、permissions、key、token ...）、
 * 按实体类指定的表名。值保存在 TransmittableThreadLocal 中，可传递给异步线程（传递的是 Map 的副本）。
 * 由 ThreadLocalFilter 设置和清除。
 */
public class ThreadLocalUserUtil {

    private static final TransmittableThreadLocal<IUser> USER = new TransmittableThreadLocal<>();
    private static final TransmittableThreadLocal<Map<String, String>> CODES = mapLocal();
    private static final TransmittableThreadLocal<Map<Class<?>, String>> BEAN_TABLES = mapLocal();

    private static <K> TransmittableThreadLocal<Map<K, String>> mapLocal() {
        return new TransmittableThreadLocal<Map<K, String>>() {
            @Override
            public Map<K, String> copy(Map<K, String> parent) {
                return null == parent ? null : new HashMap<>(parent);
            }

            @Override
            protected Map<K, String> childValue(Map<K, String> parent) {
                return copy(parent);
            }
        };
    }

    public static void setCurrentUser(IUser user) {
        USER.set(user);
    }

    public static IUser getCurrentUser() {
        return USER.get();
    }

    /**
     * 当前用户转为 clazz 的对象；转换结果是 IUser 时替换当前用户，之后 getCurrentUser() 返回同一对象。没有用户时返回 null
     */
    public static <U> U getUser(Class<U> clazz) {
        IUser user = USER.get();
        // With no user, clazz.cast(null) returns null.
        if (null == user || clazz.isInstance(user)) {
            return clazz.cast(user);
        }
        JSONObject json = user.getJsonUser();
        // Converts from the stored JSON form when there is one, otherwise from the user object
        // itself.
        U result = JsonUtil.toBean(null != json ? json : user, clazz);
        if (result instanceof IUser) {
            ((IUser) result).setJsonUser(json);
            // After the swap, a later getUser with the same class returns the stored object
            // through the isInstance check without converting again.
            USER.set((IUser) result);
        }
        return result;
    }

    /**
     * 当前用户的 token，没有用户时取编码 token
     */
    public static String getCurrentUserToken() {
        IUser user = USER.get();
        String token = null == user ? null : user.getToken();
        // Falls back to the "token" code when there is no user or the user's token is null.
        return null != token ? token : getCode("token");
    }

    public static void removeCurrentUser() {
        USER.remove();
    }

    public static String getCode(String name) {
        Map<String, String> codes = CODES.get();
        return null == codes ? null : codes.get(name);
    }

    public static void setCode(String name, String value) {
        Map<String, String> codes = CODES.get();
        // The map is created lazily and set only on the current thread.
        if (null == codes) {
            codes = new HashMap<>();
            CODES.set(codes);
        }
        // The map returned by get is the live one, so no set is needed after the put.
        codes.put(name, value);
    }

    public static void removeCode() {
        // Clears every code at once.
        CODES.remove();
    }

    /**
     * 当前请求为实体类指定的表名（见 BaseService.setCurrentRequestBeanTable），未指定时为 null
     */
    public static String getCurrentRequestBeanTable(Class<?> beanClass) {
        Map<Class<?>, String> tables = BEAN_TABLES.get();
        return null == tables ? null : tables.get(beanClass);
    }

    public static void setCurrentRequestBeanTable(Class<?> beanClass, String tableName) {
        Map<Class<?>, String> tables = BEAN_TABLES.get();
        if (null == tables) {
            tables = new HashMap<>();
            BEAN_TABLES.set(tables);
        }
        tables.put(beanClass, tableName);
    }

    public static void removeCurrentRequestBeanTable() {
        BEAN_TABLES.remove();
    }
}
