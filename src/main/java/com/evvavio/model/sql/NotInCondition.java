/*
 * NOT IN condition; the setter override converts an array, a collection or a single value to a
 * List through toList, and the constructor uses that setter, so values ends up a List or null.
 */
package com.evvavio.model.sql;

/**
 * filed NOT IN (values)；values 接收数组、Collection 或单个值，存为 List
 */
public class NotInCondition extends WhereCondition {

    public NotInCondition() {
        super("NOT IN");
    }

    public NotInCondition(String filed, Object values) {
        super("NOT IN", filed, null);
        setValues(values);
    }

    @Override
    public void setValues(Object values) {
        super.setValues(toList(values));
    }
}
