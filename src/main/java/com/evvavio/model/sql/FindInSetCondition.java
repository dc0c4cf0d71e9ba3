/*
 * Every constructor funnels into the three-argument one, which sets the separator after the base
 * fields, and the shorter forms pass a comma.
 */
package com.evvavio.model.sql;

/**
 * FIND_IN_SET(value, filed)：filed 是以 separator（默认逗号）分隔的列表
 */
public class FindInSetCondition extends WhereCondition {

    public FindInSetCondition() {
        this(null, null, ",");
    }

    public FindInSetCondition(String filed, String value) {
        this(filed, value, ",");
    }

    public FindInSetCondition(String filed, String value, String separator) {
        super("FIND_IN_SET", filed, value);
        setSeparator(separator);
    }
}
