/*
 * LIKE condition that wraps value in % on both sides, so "ab" becomes "%ab%"; a null value stays
 * null.
 */
package com.evvavio.model.sql;

/**
 * filed LIKE '%value%'
 */
public class LikeCondition extends WhereCondition {

    public LikeCondition() {
        super("LIKE");
    }

    public LikeCondition(String filed, String value) {
        super("LIKE", filed, null == value ? null : "%" + value + "%");
    }
}
