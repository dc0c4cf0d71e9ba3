/*
 * Generates, at runtime, a subclass of an entity with a property for each requested field the
 * entity lacks, and caches it by parent and fields. getClass drops the fields the parent already
 * has, gives a null type String, and builds a key from the parent name and the sorted field names
 * and types. make runs only for a new key: it builds the class with Byte Buddy and loads it into
 * the parent's class loader through a private lookup.
 */
package com.evvavio.util.memory;

import com.evvavio.util.ReflectUtil;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

/**
 * 运行时生成实体的子类，追加字段（名称 -> 类型）及其 public getter/setter，
 * 用于 fastjson 绑定分组、别名等查询结果。生成的类按父类和字段缓存。
 */
public class MemoryClass {

    /**
     * computeIfAbsent runs make at most once per key, even under concurrent calls.
     */
    private static final Map<String, Class<?>> CACHE = new ConcurrentHashMap<>();
    /**
     * Incremented on each make call and never reset, so each generated class name is distinct.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * parent 的子类（类名 parent$$Memory$$n，与 parent 同包同类加载器），带 fields 中 parent 尚没有的字段。
     * fields 为空或都已存在时返回 parent 本身
     */
    @SuppressWarnings("unchecked")
    public static <X> Class<X> getClass(Class<X> parent, Map<String, Class<?>> fields) {
        // Sorted by name, so the same fields given in any order produce the same key.
        Map<String, Class<?>> extra = new TreeMap<>();
        if (null != fields) {
            for (Map.Entry<String, Class<?>> e : fields.entrySet()) {
                if (null == ReflectUtil.getField(parent, e.getKey())) {
                    extra.put(e.getKey(), null == e.getValue() ? String.class : e.getValue());
                }
            }
        }
        if (extra.isEmpty()) {
            return parent;
        }
        StringBuilder key = new StringBuilder(parent.getName());
        // Example key: "com.x.User;age:java.lang.Integer;tag:java.lang.String".
        extra.forEach((k, v) -> key.append(';').append(k).append(':').append(v.getName()));
        return (Class<X>) CACHE.computeIfAbsent(key.toString(), k -> make(parent, extra));
    }

    private static Class<?> make(Class<?> parent, Map<String, Class<?>> fields) {
        DynamicType.Builder<?> builder = new ByteBuddy().subclass(parent)
                .name(parent.getName() + "$$Memory$$" + COUNT.getAndIncrement());
        for (Map.Entry<String, Class<?>> e : fields.entrySet()) {
            builder = builder.defineProperty(e.getKey(), e.getValue());
        }
        try {
            // If the lookup cannot gain private access to parent, the IllegalAccessException
            // becomes an IllegalStateException, and CACHE gets no entry for that key.
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(parent, MethodHandles.lookup());
            return builder.make().load(parent.getClassLoader(), ClassLoadingStrategy.UsingLookup.of(lookup)).getLoaded();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("无法生成 " + parent.getName() + " 的子类", e);
        }
    }
}
