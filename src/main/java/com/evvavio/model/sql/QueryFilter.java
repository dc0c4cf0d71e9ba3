package com.evvavio.model.sql;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询结果的字段控制: 输出字段 filters、懒加载 lazys、别名 aliasMap（字段 -> 别名）、排序 sortby、
 * 不输出字段 ignores、固定输出字段 fixeds。
 */
@Getter
@Setter
public class QueryFilter {

    private String[] filters;

    private String[] lazys;

    private Map<String, String> aliasMap;

    private String[] sortby;

    private String[] ignores;

    private String[] fixeds;
}
