/*
 * Prefix match: it uses the LIKE symbol with only a trailing %, so "ab" becomes "ab%"; a null
 * value stays null.
 */
package com.evvavio.model.sql;

/**
 * filed LIKE 'value%'
 */
public class StartsWithCondition extends WhereCondition {

    public StartsWithCondition() {
        super("LIKE");
    }

    public StartsWithCondition(String filed, String value) {
        super("LIKE", filed, null == value ? null : value + "%");
    }
}
