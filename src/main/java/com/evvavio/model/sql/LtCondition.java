/*
 * Strict less-than condition whose constructors pass "<" as the symbol to WhereCondition.
 */
package com.evvavio.model.sql;

/**
 * filed < value
 */
public class LtCondition extends WhereCondition {

    public LtCondition() {
        super("<");
    }

    public LtCondition(String filed, Object value) {
        super("<", filed, value);
    }
}
