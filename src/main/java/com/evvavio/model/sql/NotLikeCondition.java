/*
 * NOT LIKE condition that wraps value as %value%, so "ab" becomes "%ab%"; a null value stays null
 * instead of becoming "%null%".
 */
package com.evvavio.model.sql;

/**
 * filed NOT LIKE '%value%'
 */
public class NotLikeCondition extends WhereCondition {

    public NotLikeCondition() {
        super("NOT LIKE");
    }

    public NotLikeCondition(String filed, String value) {
        super("NOT LIKE", filed, null == value ? null : "%" + value + "%");
    }
}
