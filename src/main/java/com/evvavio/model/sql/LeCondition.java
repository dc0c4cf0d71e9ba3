/*
 * Less-or-equal condition whose constructors pass "<=" as the symbol to WhereCondition.
 */
package com.evvavio.model.sql;

/**
 * filed <= value
 */
public class LeCondition extends WhereCondition {

    public LeCondition() {
        super("<=");
    }

    public LeCondition(String filed, Object value) {
        super("<=", filed, value);
    }
}
