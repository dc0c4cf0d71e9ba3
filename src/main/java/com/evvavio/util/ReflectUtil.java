/*
 * Reflection helpers for entity and mapper classes: annotation lookup that looks past generated
 * subclasses, generic type-argument lookup on superclasses, interfaces and collection fields, and
 * field lookup, reading and writing across the class hierarchy. getField searches every class up
 * to and including Object, while getFields lists only non-static, non-synthetic fields below
 * Object, subclass first. Values written through setFieldValue or str2FieldValue go through
 * castValue, which uses fastjson to parse JSON text or convert to the field's generic type.
 */
package com.evvavio.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.evvavio.util.sql.annotation.EvvavioColumn;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 反射工具
 */
public class ReflectUtil {

    /**
     * 类的注解（含 @Inherited 继承的）；类本身没有且是运行时生成的子类（CGLIB 代理、MemoryClass，类名含 "$$"）时取其父类的
     */
    public static <A extends Annotation> A getClassAnnotation(Class<?> clazz, Class<A> annotation) {
        for (Class<?> c = clazz; null != c; c = c.getSuperclass()) {
            A a = c.getAnnotation(annotation);
            // The loop stops at the first class that has the annotation or whose name lacks "$$",
            // so for an ordinary class it checks only that class.
            if (null != a || !c.getName().contains("$$")) {
                return a;
            }
        }
        return null;
    }

    /**
     * 类及其父类中带指定注解的字段 -> 注解（子类字段在前）
     */
    public static <A extends Annotation> Map<Field, A> getFieldAnnotationMap(Class<?> clazz, Class<A> annotation) {
        Map<Field, A> map = new LinkedHashMap<>();
        // A field shadowed in a subclass appears once per declaring class, because each Field
        // object is its own key.
        for (Field f : getFields(clazz)) {
            A a = f.getAnnotation(annotation);
            if (null != a) {
                map.put(f, a);
            }
        }
        return map;
    }

    /**
     * 类及其父类中带指定注解的字段
     */
    public static List<Field> getFieldByAnnotation(Class<?> clazz, Class<? extends Annotation> annotation) {
        return new ArrayList<>(getFieldAnnotationMap(clazz, annotation).keySet());
    }

    /**
     * 类的父类泛型的第 index 个实际类型：从 clazz 向上找第一个带泛型的父类，
     * 所以对 Spring CGLIB 子类（如 UserService$$EnhancerBySpringCGLIB）也能取到 UserService extends BaseService&lt;User&gt; 中的 User。
     * 取不到（无泛型父类、类型变量）时返回 null
     */
    public static Class<?> getActualTypeClass(Class<?> clazz, int index) {
        for (Class<?> c = clazz; null != c && Object.class != c; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) t).getActualTypeArguments();
                // The search stops at the first parameterized superclass even if index is out of
                // range; toClass yields null for type variables and wildcards.
                return index < args.length ? toClass(args[index]) : null;
            }
        }
        return null;
    }

    /**
     * 接口的第 i 个带泛型的父接口的第 j 个实际类型，如 UserMapper extends IBaseMapper&lt;User&gt; 的 (0,0) 为 User；取不到时返回 null
     */
    public static Class<?> getInterfaceActualTypeClass(Class<?> clazz, int i, int j) {
        if (null == clazz) {
            return null;
        }
        int n = 0;
        for (Type t : clazz.getGenericInterfaces()) {
            if (t instanceof ParameterizedType) {
                // Only parameterized interfaces are counted, so for X extends Serializable,
                // IBaseMapper<User>, (0,0) is User.
                if (n++ == i) {
                    Type[] args = ((ParameterizedType) t).getActualTypeArguments();
                    return j < args.length ? toClass(args[j]) : null;
                }
            }
        }
        return null;
    }

    /**
     * 类直接实现的第 index 个接口（如 Mapper 的 JDK 代理类的第 0 个接口是 Mapper 接口）；没有时返回 null
     */
    public static Class<?> getClassInterface(Class<?> clazz, int index) {
        Class<?>[] is = clazz.getInterfaces();
        return index < is.length ? is[index] : null;
    }

    /**
     * 集合（或数组）字段的元素类型，如 List&lt;Dept&gt; 为 Dept；取不到时返回 null
     */
    @SuppressWarnings("unchecked")
    public static <C> Class<C> getCollectActualTypeClass(Field field) {
        if (field.getType().isArray()) {
            // For an array field the component type is returned, e.g. Dept[] gives Dept.
            return (Class<C>) field.getType().getComponentType();
        }
        Type t = field.getGenericType();
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            // The last type argument is used, so Map<String, Dept> gives Dept.
            return (Class<C>) toClass(args[args.length - 1]);
        }
        return null;
    }

    /**
     * clazz 是否是 parent 本身、其子类或实现类
     */
    public static boolean isExtendsClass(Class<?> clazz, Class<?> parent) {
        return null != clazz && null != parent && parent.isAssignableFrom(clazz);
    }

    /**
     * 类及其父类中名为 name 的字段；找不到时返回 null
     */
    public static Field getField(Class<?> clazz, String name) {
        if (null == name) {
            return null;
        }
        // The first match from the subclass upward wins for a shadowed name; static fields are
        // included.
        for (Class<?> c = clazz; null != c; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * 对象的字段：obj 是 Class 时按类查找，否则在 obj 的运行时类及其父类中查找；找不到时返回 null
     */
    public static Field getField(Object obj, String name) {
        if (null == obj) {
            return null;
        }
        // A Class passed as obj is searched itself, not java.lang.Class.
        return getField(obj instanceof Class ? (Class<?>) obj : obj.getClass(), name);
    }

    /**
     * 给对象的字段赋值，值按字段类型转换；字段不存在时抛出 IllegalArgumentException
     */
    public static void setFieldValue(Object obj, String name, Object value) {
        Field f = getField(obj.getClass(), name);
        if (null == f) {
            throw new IllegalArgumentException(obj.getClass().getName() + " 没有字段 " + name);
        }
        try {
            // Needed to write private fields.
            f.setAccessible(true);
            f.set(obj, castValue(value, f));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 把字符串转为类的字段类型的值（数字、布尔、日期、BigDecimal、JSON、数组等）。
     * 类为 null 或没有该字段时返回原字符串；空串转非字符串类型时为 null
     */
    public static Object str2FieldValue(Class<?> clazz, String name, String value) {
        Field f = null == clazz ? null : getField(clazz, name);
        // A String field receives the raw value, even a blank one.
        if (null == f || null == value || String.class == f.getType()) {
            return value;
        }
        // For a non-String field, blank text such as "  " becomes null instead of being converted.
        if (value.trim().isEmpty()) {
            return null;
        }
        return castValue(value, f);
    }

    /**
     * 对象中带 @EvvavioColumn 的非空字段：字段名 -> 值
     */
    public static Map<String, Object> getBeanKeyValue(Object bean) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (null == bean) {
            return map;
        }
        for (Field f : getFields(bean.getClass())) {
            // Subclass fields come first, so for a shadowed name the subclass value wins; null
            // values are left out of the map.
            if (null != f.getAnnotation(EvvavioColumn.class) && !map.containsKey(f.getName())) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(bean);
                    if (null != v) {
                        map.put(f.getName(), v);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    /**
     * 类及其父类的非静态字段（子类在前）
     */
    static List<Field> getFields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = clazz; null != c && Object.class != c; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    /**
     * 把值转为字段的（泛型）类型；JSON 文本可转为对象、集合、数组，非 JSON 文本按逗号拆成数组或集合
     */
    static Object castValue(Object value, Field f) {
        Class<?> type = f.getType();
        // A Collection is still converted even when it already fits the field type, so its
        // elements can be cast to the field's generic element type.
        if (null == value || (type.isInstance(value) && !(value instanceof Collection))) {
            return value;
        }
        // Primitive targets skip the text handling and go straight to TypeUtils.cast.
        if (value instanceof String && !type.isPrimitive()) {
            String s = ((String) value).trim();
            boolean container = type.isArray() || Collection.class.isAssignableFrom(type);
            // Text starting with "[" is always parsed as JSON; "{" only when the field is not an
            // array or collection.
            if (s.startsWith("[") || (s.startsWith("{") && !container)) {
                return JSON.parseObject(s, f.getGenericType());
            }
            if (container) {
                // For a List<Long> field, "1,2" is split into ["1", "2"] and cast to a list of
                // longs; empty text gives an empty container.
                return TypeUtils.cast(s.isEmpty() ? new String[0] : s.split(","), f.getGenericType(), ParserConfig.getGlobalInstance());
            }
        }
        return TypeUtils.cast(value, f.getGenericType(), ParserConfig.getGlobalInstance());
    }

    private static Class<?> toClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        }
        if (t instanceof GenericArrayType) {
            Class<?> c = toClass(((GenericArrayType) t).getGenericComponentType());
            // A generic array such as List<String>[] maps to List[].class through an empty array
            // instance.
            return null == c ? null : java.lang.reflect.Array.newInstance(c, 0).getClass();
        }
        return null;
    }
}
