/*
 * Prepends a % wildcard to the value, and a null value stays null instead of becoming "%null".
 */
package com.evvavio.model.sql;

/**
 * filed LIKE '%value'
 */
public class EndsWithCondition extends WhereCondition {

    public EndsWithCondition() {
        super("LIKE");
    }

    public EndsWithCondition(String filed, String value) {
        super("LIKE", filed, null == value ? null : "%" + value);
    }
}
