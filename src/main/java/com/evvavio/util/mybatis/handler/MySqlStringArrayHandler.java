/*
 * MyBatis type handler for String[] that always writes JSON array text. On reading, it accepts
 * either JSON array text or a plain comma-separated list.
 */
package com.evvavio.util.mybatis.handler;

import com.alibaba.fastjson.JSON;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * String[] 字段与 MySQL json/text 列互转: 存为 JSON 数组文本 ["a","b"]；读取时非 JSON 数组的文本按逗号拆分
 */
public class MySqlStringArrayHandler extends BaseTypeHandler<String[]> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, String[] parameter, JdbcType jdbcType) throws SQLException {
		// ["a","b"] is stored as the text ["a","b"].
		ps.setString(i, JSON.toJSONString(parameter));
	}

	@Override
	public String[] getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return parse(rs.getString(columnName));
	}

	@Override
	public String[] getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return parse(rs.getString(columnIndex));
	}

	@Override
	public String[] getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return parse(cs.getString(columnIndex));
	}

	private static String[] parse(String text) {
		if (null == text || text.trim().isEmpty()) {
			return null;
		}
		// Leading whitespace before "[" still selects JSON parsing.
		if (text.trim().startsWith("[")) {
			return JSON.parseArray(text, String.class).toArray(new String[0]);
		}
		// No trimming takes place: "a, b" gives "a" and " b", "a,,b" keeps an empty middle
		// element, and "a,b," drops the trailing empty one.
		return text.split(",");
	}
}
