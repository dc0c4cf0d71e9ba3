/*
 * Base for the four concrete condition-group kinds: it holds their WhereCondition list and lets
 * each subclass fix the two joining keywords. Jackson chooses the concrete class from the kind
 * property, and fastjson chooses it through Deserializer. kind is derived by getKind from the
 * runtime class, so the value written out names the subclass that was serialized.
 */
package com.evvavio.model.sql;

import com.alibaba.fastjson.annotation.JSONType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 条件组。子类名的第一个词是本组与前一组的连接符（getEcs），第二个词是组内条件间的连接符（getInnerEcs，
 * 条件自身 ecs 为 null 时使用）。conditions 在第一次 addCondition 前为 null。
 * JSON 中 "kind" 为具体类的简单类名（如 "AndOrConditionGroup"），ecs / innerEcs 只输出不读入（见 WhereCondition）。
 */
@Getter
@Setter
@JSONType(deserializer = ConditionGroup.Deserializer.class, seeAlso = {AndAndConditionGroup.class,
        AndOrConditionGroup.class, OrAndConditionGroup.class, OrOrConditionGroup.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "kind")
@JsonSubTypes({@JsonSubTypes.Type(AndAndConditionGroup.class), @JsonSubTypes.Type(AndOrConditionGroup.class),
        @JsonSubTypes.Type(OrAndConditionGroup.class), @JsonSubTypes.Type(OrOrConditionGroup.class)})
@JsonIgnoreProperties(value = {"ecs", "innerEcs"}, allowGetters = true)
public abstract class ConditionGroup {

    private List<WhereCondition> conditions;

    protected ConditionGroup() {
    }

    protected ConditionGroup(WhereCondition condition) {
        // This goes through addCondition, so passing a null condition leaves the list null.
        addCondition(condition);
    }

    protected ConditionGroup(List<WhereCondition> conditions) {
        // The given list is stored as it is, not copied, so later changes to it show in the group,
        // and a null list leaves conditions null.
        this.conditions = conditions;
    }

    /** 添加条件（null 忽略），返回本组以便链式调用 */
    public ConditionGroup addCondition(WhereCondition condition) {
        if (null != condition) {
            if (null == conditions) {
                conditions = new ArrayList<>();
            }
            conditions.add(condition);
        }
        return this;
    }

    /** 本组与前一组的连接符 AND/OR */
    public abstract String getEcs();

    /** 组内条件间的连接符 AND/OR */
    public abstract String getInnerEcs();

    /** JSON 中的类型名: 具体类的简单类名 */
    public String getKind() {
        return getClass().getSimpleName();
    }

    /** fastjson: 按 "kind" 取具体组类（见 WhereCondition.Deserializer） */
    public static class Deserializer extends WhereCondition.Deserializer {

        public Deserializer() {
            // Passes ConditionGroup as the base type to the shared WhereCondition reader.
            super(ConditionGroup.class);
        }
    }
}
