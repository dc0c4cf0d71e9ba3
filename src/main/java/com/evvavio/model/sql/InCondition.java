/*
 * IN condition; the two-argument constructor passes null as value and routes values through the
 * overridden setter, so the values are stored as a List.
 */
package com.evvavio.model.sql;

/**
 * filed IN (values)；values 接收数组、Collection 或单个值，存为 List
 */
public class InCondition extends WhereCondition {

    public InCondition() {
        super("IN");
    }

    public InCondition(String filed, Object values) {
        super("IN", filed, null);
        setValues(values);
    }

    @Override
    public void setValues(Object values) {
        super.setValues(toList(values));
    }
}
