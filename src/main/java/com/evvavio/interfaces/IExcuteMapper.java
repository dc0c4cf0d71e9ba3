package com.evvavio.interfaces;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.util.sql.SqlBean;

import java.util.List;

/**
 * 执行 SQL 语句 (SqlBean: sql 与参数) 的 Mapper。
 */
public interface IExcuteMapper {

    List<JSONObject> excuteSelect(SqlBean sqlBean);

    Integer excuteUpdate(SqlBean sqlBean);

    Integer excuteDelete(SqlBean sqlBean);

    void excuteInsert(SqlBean sqlBean);
}
