/*
 * Greater-or-equal condition; both constructors fix the symbol to ">=" and hand filed and value to
 * WhereCondition.
 */
package com.evvavio.model.sql;

/**
 * filed >= value
 */
public class GeCondition extends WhereCondition {

    public GeCondition() {
        super(">=");
    }

    public GeCondition(String filed, Object value) {
        super(">=", filed, value);
    }
}
