package com.evvavio.interfaces;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * SQL 查询结果。
 */
public interface ISqlResultSet {

    /** 查询结果行 (键为小驼峰) */
    List<JSONObject> listJson();
}
