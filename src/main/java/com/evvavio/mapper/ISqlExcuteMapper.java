package com.evvavio.mapper;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.interfaces.IExcuteMapper;
import com.evvavio.util.sql.SqlBean;

import java.util.List;

/**
 * 执行SQL语句相关Mapper
 */
public interface ISqlExcuteMapper extends IExcuteMapper {
	
	/**
	 * 数据查询
	 * @param sqlBean SqlBean
	 * @return rows
	 */
	@Override
	List<JSONObject> excuteSelect(SqlBean sqlBean);
	
	/**
	 * 数据更新
	 * @param sqlBean SqlBean
	 * @return result
	 */
	@Override
	Integer excuteUpdate(SqlBean sqlBean);

	/**
	 * 数据删除
	 * @param sqlBean SqlBean
	 * @return result
	 */
	@Override
	Integer excuteDelete(SqlBean sqlBean);
	
	/**
	 * 数据新增
	 * @param sqlBean SqlBean
	 */
	@Override
	void excuteInsert(SqlBean sqlBean);	
	
}
