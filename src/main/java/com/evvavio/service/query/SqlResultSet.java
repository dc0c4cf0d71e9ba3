/*
 * Runs a stored select through the mapper only when read and reshapes its rows: listJson fetches
 * the rows and converts their keys to hump style, and the other readers build on it, so each read
 * call runs the query again.
 */
package com.evvavio.service.query;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.interfaces.IExcuteMapper;
import com.evvavio.interfaces.ISqlResultSet;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.sql.SqlBean;

import java.util.ArrayList;
import java.util.List;

public class SqlResultSet implements ISqlResultSet {

	private IExcuteMapper mapper;

	private SqlBean sqlBean;

	public SqlResultSet(IExcuteMapper mapper, SqlBean sqlBean) {
		this.mapper = mapper;
		this.sqlBean = sqlBean;
	}

	@Override
	public List<JSONObject> listJson() {
		// Each row is replaced by the result of converting its keys.
		List<JSONObject> list = mapper.excuteSelect(sqlBean);
		for (int i = 0; i < list.size(); i++) {
			list.set(i, JsonUtil.convertUnderlineToHump(list.get(i)));
		}
		return list;
	}

	public <V> List<V> list(Class<V> type) {
		// Stays null, not an empty list, when the query returns no rows.
		List<V> result = null;
		List<JSONObject> list = listJson();
		if (null != list && list.size() > 0) {
			result = new ArrayList<V>();
			for (Object obj : list) {
				V data = JsonUtil.toBean(obj, type);
				result.add(data);
			}
		}
		return result;
	}

	/**
	 * Returns the first row only, or null when there are none.
	 */
	public JSONObject json() {
		JSONObject result = null;
		List<JSONObject> list = listJson();
		if (null != list && list.size() > 0) {
			result = list.get(0);
		}
		return result;
	}

	/**
	 * Converts every row before taking the first, so a large result pays for full conversion.
	 */
	public <V> V one(Class<V> type) {
		V result = null;
		List<V> list = list(type);
		if (null != list && list.size() > 0) {
			result = list.get(0);
		}
		return result;
	}

	public <V> V oneValue(String field, Class<V> type) {
		// Field names given with underscores are converted so they match the converted row keys.
		String key = NameUtil.underlineToHump(field);
		V result = null;
		JSONObject json = json();
		if(null != json) {
			result = json.getObject(key, type);
		}
		return result;
	}

	public <V> List<V> listValue(String field, Class<V> type) {
		String key = NameUtil.underlineToHump(field);
		List<JSONObject> jsonList = listJson();
		List<V> list = null;
		if(null != jsonList && jsonList.size() > 0) {
			list = new ArrayList<V>();
			for(JSONObject json : jsonList) {
				list.add(json.getObject(key, type));
			}
		}
		return list;
	}

}
