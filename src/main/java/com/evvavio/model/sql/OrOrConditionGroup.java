/*
 * Condition group that returns "OR" from both getEcs and getInnerEcs and adds no fields of its
 * own.
 */
package com.evvavio.model.sql;

/**
 * 与前一组以 OR 连接，组内条件以 OR 连接
 */
public class OrOrConditionGroup extends ConditionGroup {

    public OrOrConditionGroup() {
    }

    @Override
    public String getEcs() {
        return "OR";
    }

    @Override
    public String getInnerEcs() {
        return "OR";
    }
}
