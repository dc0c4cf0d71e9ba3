/*
 * Equality condition whose operator is fixed to = in both constructors.
 */
package com.evvavio.model.sql;

/**
 * filed = value
 */
public class EqCondition extends WhereCondition {

    public EqCondition() {
        super("=");
    }

    public EqCondition(String filed, Object value) {
        super("=", filed, value);
    }
}
