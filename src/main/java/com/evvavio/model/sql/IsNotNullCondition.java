/*
 * IS NOT NULL condition with no operand, so the constructor passes null as value.
 */
package com.evvavio.model.sql;

/**
 * filed IS NOT NULL
 */
public class IsNotNullCondition extends WhereCondition {

    public IsNotNullCondition() {
        super("IS NOT NULL");
    }

    public IsNotNullCondition(String filed) {
        super("IS NOT NULL", filed, null);
    }
}
