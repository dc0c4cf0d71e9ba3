/*
 * Runs raw SQL through a mapper: every method wraps the SQL text and any named parameters into a
 * SqlBean via getSqlBean, then hands it to the matching mapper call.
 */
package com.evvavio.service.query;

import com.evvavio.interfaces.IExcuteMapper;
import com.evvavio.interfaces.ISqlExecutor;
import com.evvavio.interfaces.ISqlResultSet;

import java.util.Map;

public class SqlExecutor implements ISqlExecutor {
	
	private IExcuteMapper mapper;

	public SqlExecutor(IExcuteMapper mapper) {
		this.mapper = mapper;
	}
	
	@Override
	public Integer excuteUpdate(String sql, Map<String, Object> params) {
		return mapper.excuteUpdate(getSqlBean(sql, params));
	}

	/**
	 * These parameterless overloads are not part of the interface and build the bean from the SQL
	 * alone.
	 */
	public Integer excuteUpdate(String sql) {
		return mapper.excuteUpdate(getSqlBean(sql));
	}

	@Override
	public Integer excuteDelete(String sql, Map<String, Object> params) {
		return mapper.excuteDelete(getSqlBean(sql, params));
	}

	public Integer excuteDelete(String sql) {
		return mapper.excuteDelete(getSqlBean(sql));
	}

	@Override
	public void excuteInsert(String sql, Map<String, Object> params) {
		mapper.excuteInsert(getSqlBean(sql, params));
	}

	public void excuteInsert(String sql) {
		mapper.excuteInsert(getSqlBean(sql));
	}

	/**
	 * Nothing is queried here; the returned result set holds the mapper and bean and runs the
	 * query when it is read.
	 */
	public ISqlResultSet excuteSelect(String sql) {
		return new SqlResultSet(mapper, getSqlBean(sql));
	}

	@Override
	public ISqlResultSet excuteSelect(String sql, Map<String, Object> params) {
		return new SqlResultSet(mapper, getSqlBean(sql, params));
	}

}
