/*
 * MyBatis type handler that writes a JSONArray as JSON text with setString and parses it back when
 * reading. All three read paths share parse, so SQL NULL and blank text both read as null.
 */
package com.evvavio.util.mybatis.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * JSONArray 字段与 MySQL json/text 列互转（列中存 JSON 数组文本）
 */
public class MySqlJsonArrayHandler extends BaseTypeHandler<JSONArray> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, JSONArray parameter, JdbcType jdbcType) throws SQLException {
		// BaseTypeHandler handles null parameters itself, so parameter is not null here.
		ps.setString(i, parameter.toJSONString());
	}

	@Override
	public JSONArray getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return parse(rs.getString(columnName));
	}

	@Override
	public JSONArray getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return parse(rs.getString(columnIndex));
	}

	@Override
	public JSONArray getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return parse(cs.getString(columnIndex));
	}

	private static JSONArray parse(String text) {
		// Whitespace-only text such as "  " yields null, the same as SQL NULL.
		return null == text || text.trim().isEmpty() ? null : JSON.parseArray(text);
	}
}
