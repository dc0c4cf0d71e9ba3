/*
 * Not-equal condition whose constructors pass "<>" as the symbol to WhereCondition.
 */
package com.evvavio.model.sql;

/**
 * filed <> value
 */
public class NeCondition extends WhereCondition {

    public NeCondition() {
        super("<>");
    }

    public NeCondition(String filed, Object value) {
        super("<>", filed, value);
    }
}
