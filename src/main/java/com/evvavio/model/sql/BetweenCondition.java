/*
 * The no-argument form sets only the operator, while the three-argument form also stores the upper
 * bound through setValue2.
 */
package com.evvavio.model.sql;

/**
 * filed BETWEEN value AND value2
 */
public class BetweenCondition extends WhereCondition {

    public BetweenCondition() {
        super("BETWEEN");
    }

    public BetweenCondition(String filed, Object value, Object value2) {
        super("BETWEEN", filed, value);
        setValue2(value2);
    }
}
