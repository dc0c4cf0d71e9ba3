package com.evvavio.model.sql;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 分组查询参数: 分组字段 groupby、与之按位置对应的聚合函数 aggfun（如 count(deptId)）、
 * having 条件（filed 为分组字段）与分组排序 sortby。
 */
@Getter
@Setter
public class GroupByCondition {

    private String[] groupby;

    private String[] aggfun;

    private List<WhereCondition> havings;

    private String[] sortby;
}
