/*
 * Concrete ConditionGroup with only a no-argument constructor, so its conditions are added
 * afterwards through addCondition.
 */
package com.evvavio.model.sql;

/**
 * 与前一组以 AND 连接，组内条件以 OR 连接
 */
public class AndOrConditionGroup extends ConditionGroup {

    public AndOrConditionGroup() {
    }

    @Override
    public String getEcs() {
        return "AND";
    }

    @Override
    public String getInnerEcs() {
        return "OR";
    }
}
