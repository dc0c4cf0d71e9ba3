/*
 * IS NULL condition carrying only a column; the constructor passes null as value.
 */
package com.evvavio.model.sql;

/**
 * filed IS NULL
 */
public class IsNullCondition extends WhereCondition {

    public IsNullCondition() {
        super("IS NULL");
    }

    public IsNullCondition(String filed) {
        super("IS NULL", filed, null);
    }
}
