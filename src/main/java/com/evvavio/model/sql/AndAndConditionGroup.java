/*
 * Concrete ConditionGroup whose getEcs and getInnerEcs both return AND, and which, unlike
 * AndOrConditionGroup, can be built directly from one condition or a list.
 */
package com.evvavio.model.sql;

import java.util.List;

/**
 * 与前一组以 AND 连接，组内条件以 AND 连接
 */
public class AndAndConditionGroup extends ConditionGroup {

    public AndAndConditionGroup() {
    }

    public AndAndConditionGroup(WhereCondition condition) {
        super(condition);
    }

    public AndAndConditionGroup(List<WhereCondition> conditions) {
        super(conditions);
    }

    @Override
    public String getEcs() {
        return "AND";
    }

    @Override
    public String getInnerEcs() {
        return "AND";
    }
}
