/*
 * NOT BETWEEN condition; the lower bound goes into value through the parent constructor and the
 * upper bound into value2 through its setter.
 */
package com.evvavio.model.sql;

/**
 * filed NOT BETWEEN value AND value2
 */
public class NotBetweenCondition extends WhereCondition {

    public NotBetweenCondition() {
        super("NOT BETWEEN");
    }

    public NotBetweenCondition(String filed, Object value, Object value2) {
        super("NOT BETWEEN", filed, value);
        setValue2(value2);
    }
}
