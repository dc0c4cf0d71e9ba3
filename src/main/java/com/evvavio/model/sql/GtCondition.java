/*
 * Strict greater-than condition whose constructors pass ">" as the symbol to WhereCondition.
 */
package com.evvavio.model.sql;

/**
 * filed > value
 */
public class GtCondition extends WhereCondition {

    public GtCondition() {
        super(">");
    }

    public GtCondition(String filed, Object value) {
        super(">", filed, value);
    }
}
