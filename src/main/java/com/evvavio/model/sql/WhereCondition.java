/*
 * Abstract base for single query conditions: each subclass fixes the operator by passing a symbol
 * to a protected constructor, and the shared fields carry the column and the operands. getKind
 * reports the concrete class name, which Jackson reads as the type id through EXISTING_PROPERTY
 * and the fastjson Deserializer matches against the seeAlso list. toList is the helper that
 * IN-style subclasses use to turn their input into a List.
 */
package com.evvavio.model.sql;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询条件: 列 filed、运算符 symbol（由具体类决定）与值 value / value2（BETWEEN 上限）/ values（IN 的 List）。
 * ecs 为本条件之前的连接符 AND/OR（null 时取所在组的组内连接符）；filterNull 为 true 且值为 null 时跳过本条件。
 * JSON 中 "kind" 为具体类的简单类名（如 "EqCondition"），fastjson 与 Jackson 都据此还原具体类；symbol 只输出不读入。
 */
@Getter
@Setter
@JSONType(deserializer = WhereCondition.Deserializer.class, seeAlso = {EqCondition.class, NeCondition.class,
        GtCondition.class, GeCondition.class, LtCondition.class, LeCondition.class, LikeCondition.class,
        NotLikeCondition.class, StartsWithCondition.class, EndsWithCondition.class, InCondition.class,
        NotInCondition.class, BetweenCondition.class, NotBetweenCondition.class, IsNullCondition.class,
        IsNotNullCondition.class, FindInSetCondition.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "kind")
@JsonSubTypes({@JsonSubTypes.Type(EqCondition.class), @JsonSubTypes.Type(NeCondition.class),
        @JsonSubTypes.Type(GtCondition.class), @JsonSubTypes.Type(GeCondition.class),
        @JsonSubTypes.Type(LtCondition.class), @JsonSubTypes.Type(LeCondition.class),
        @JsonSubTypes.Type(LikeCondition.class), @JsonSubTypes.Type(NotLikeCondition.class),
        @JsonSubTypes.Type(StartsWithCondition.class), @JsonSubTypes.Type(EndsWithCondition.class),
        @JsonSubTypes.Type(InCondition.class), @JsonSubTypes.Type(NotInCondition.class),
        @JsonSubTypes.Type(BetweenCondition.class), @JsonSubTypes.Type(NotBetweenCondition.class),
        @JsonSubTypes.Type(IsNullCondition.class), @JsonSubTypes.Type(IsNotNullCondition.class),
        @JsonSubTypes.Type(FindInSetCondition.class)})
public abstract class WhereCondition {

    private String filed;

    // Excluded from both fastjson and Jackson input, so symbol comes only from the subclass
    // constructor and a JSON payload cannot change the operator.
    @JSONField(deserialize = false)
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String symbol;

    private Object value;

    private Object value2;

    // Declared as Object; the IN and NOT IN subclasses store a List here through their setter
    // overrides.
    private Object values;

    private String separator;

    private String valueType;

    // Public, unlike the other fields, so it can be written directly as well as through the Lombok
    // accessors.
    public String ecs;

    private Boolean filterNull;

    // Used by the no-argument subclass constructors, which leave filed and the operands null until
    // setters fill them.
    protected WhereCondition(String symbol) {
        this.symbol = symbol;
    }

    // Used by the argument constructors; subclasses that need value2 or values call the setters
    // afterwards.
    protected WhereCondition(String symbol, String filed, Object value) {
        this.symbol = symbol;
        this.filed = filed;
        this.value = value;
    }

    /** JSON 中的类型名: 具体类的简单类名 */
    public String getKind() {
        // Returns the simple name, for example "InCondition"; renaming a subclass changes its JSON
        // kind, so payloads using the old name no longer resolve.
        return getClass().getSimpleName();
    }

    /** 数组、Collection 或单个值转为 List（null 仍为 null） */
    protected static List<Object> toList(Object o) {
        // Null passes through, so a setter called with null keeps values null instead of an empty
        // list.
        if (null == o) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        // Collection elements are copied into a new ArrayList, so later changes to the caller's
        // collection do not reach the condition.
        if (o instanceof Collection) {
            list.addAll((Collection<?>) o);
        } else if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) {
                list.add(Array.get(o, i));
            }
        } else {
            // Any other value, a String included, becomes a one-element list; a comma-separated
            // string is not split.
            list.add(o);
        }
        return list;
    }

    /**
     * fastjson 反序列化抽象类: 先读成 Map，再按 "kind"（seeAlso 中类的简单类名）交给具体类构建。
     * JSON.parseObject 与 JSONObject.toJavaObject 都经过这里，"kind" 可在对象中任意位置，无需开启 autoType。
     */
    public static class Deserializer extends JavaBeanDeserializer {

        public Deserializer() {
            this(WhereCondition.class);
        }

        /**
         * Builds bean info for clazz against the global ParserConfig; beanInfo.jsonType then
         * exposes the seeAlso list that createInstance searches.
         */
        protected Deserializer(Class<?> clazz) {
            super(ParserConfig.getGlobalInstance(), clazz);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName, int features) {
            // Parses the whole object first, so kind can appear after the other keys; a JSON null
            // yields null.
            Object json = parser.parse(fieldName);
            try {
                // A value that is not an object, such as an array or a number, fails the Map cast
                // and is reported as a JSONException below.
                return null == json ? null : (T) createInstance((Map<String, Object>) json, parser.getConfig());
            } catch (ReflectiveOperationException | ClassCastException e) {
                // Reflection and cast failures are rethrown with the class name as a prefix.
                throw new JSONException(clazz.getSimpleName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public Object createInstance(Map<String, Object> map, ParserConfig config)
                throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
            // A missing kind gives null, which matches no class name and ends in the exception
            // below.
            Object kind = map.get("kind");
            // Linear search over the seeAlso classes; a subclass that is not listed there cannot
            // be read through this path.
            for (Class<?> c : beanInfo.jsonType.seeAlso()) {
                if (c.getSimpleName().equals(kind)) {
                    // Hands the same map to the concrete class's deserializer, which sets the
                    // fields; the cast relies on each listed class having a JavaBeanDeserializer.
                    return ((JavaBeanDeserializer) config.getDeserializer(c)).createInstance(map, config);
                }
            }
            throw new JSONException("kind " + kind + " is not a " + clazz.getSimpleName());
        }
    }
}
