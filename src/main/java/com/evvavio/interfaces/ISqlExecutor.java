/*
 * Runs raw SQL with named #{...} parameters, and its two default methods wrap the SQL, with or
 * without a parameter map, in a SqlBean.
 */
package com.evvavio.interfaces;

import com.evvavio.util.sql.SqlBean;

import java.util.Map;

/**
 * SQL 语句执行器: sql 中的参数写作 #{name}，值取自 params。
 */
public interface ISqlExecutor {

    Integer excuteUpdate(String sql, Map<String, Object> params);

    Integer excuteDelete(String sql, Map<String, Object> params);

    void excuteInsert(String sql, Map<String, Object> params);

    /**
     * A select returns an ISqlResultSet rather than the rows themselves.
     */
    ISqlResultSet excuteSelect(String sql, Map<String, Object> params);

    default SqlBean getSqlBean(String sql) {
        return new SqlBean(sql);
    }

    default SqlBean getSqlBean(String sql, Map<String, Object> params) {
        return new SqlBean(sql, params);
    }
}
