/*
 * Wraps an SQL text and its parameters as one map that a statement reads by key.
 */
package com.evvavio.util.sql;

import java.util.HashMap;
import java.util.Map;

/**
 * excute* 语句的参数: sql 文本与其参数。
 * 本身是一个 Map: 参数逐个作为键（sql 中写 #{name}），另有键 "params"（写 #{params.name}）与键 "sql"（语句里的 ${sql}）。
 */
public class SqlBean extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public SqlBean(String sql) {
		this(sql, null);
	}

	public SqlBean(String sql, Map<String, Object> params) {
		if (null == params) {
			params = new HashMap<>();
		}
		// Parameters go in first, so the params and sql entries below win over a parameter of the
		// same name.
		putAll(params);
		put("params", params);
		put("sql", sql);
	}

	public String getSql() {
		return (String) get("sql");
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getParams() {
		return (Map<String, Object>) get("params");
	}
}
