/*
 * Declares the data service for one BaseBean subtype. It exposes the bean class, its IBaseMapper,
 * an IQueryWrapper and an ISqlExecutor. Its read methods are driven by AND and OR ConditionGroup
 * lists, grouping, filters and paging. Its write methods address rows either by id or by
 * WhereCondition lists.
 */
package com.evvavio.interfaces;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.mapper.IBaseMapper;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.model.sql.WhereCondition;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据对象服务。
 *
 * @param <T> 对象类型
 */
public interface IService<T extends BaseBean> {

    Class<T> getBeanClass();

    IBaseMapper<T> getMapper();

    IQueryWrapper<T> getQuery();

    ISqlExecutor getSqlExecutor();

    // 查询

    T getById(String id);

    /**
     * getOne, getList and getTotal take the same AND and OR group lists, grouping and filter, and
     * getTotal alone has no page or pager.
     */
    T getOne(List<ConditionGroup> andConditionGroupList, List<ConditionGroup> orConditionGroupList,
            GroupByCondition groupByCondition, QueryFilter queryFilter, Integer page, Integer pager);

    List<T> getList(List<ConditionGroup> andConditionGroupList, List<ConditionGroup> orConditionGroupList,
            GroupByCondition groupByCondition, QueryFilter queryFilter, Integer page, Integer pager);

    Integer getTotal(List<ConditionGroup> andConditionGroupList, List<ConditionGroup> orConditionGroupList,
            GroupByCondition groupByCondition, QueryFilter queryFilter);

    <I extends BaseBean> List<JSONObject> getList(String[] sortby, Integer page, Integer pager, Set<String> filters,
            List<LeftJoinCondition> joinConditionList, List<ConditionGroup> andConditionGroup,
            List<ConditionGroup> orConditionGroup, List<ConditionGroup> havingConditionGroup,
            Map<String, String> aliasMap, List<String> groupby, List<String> aggfun, List<String> groupAlias,
            List<String> groupSortby, String[] lazys, String[] ignores, String cascade, Boolean ignorePermissions);

    /**
     * This mirrors the argument list of the JSON-returning getList without sortby and ignores, and
     * it returns an Integer.
     */
    Integer getTotal(Integer page, Integer pager, Set<String> filters, List<LeftJoinCondition> joinConditionList,
            List<ConditionGroup> andConditionGroup, List<ConditionGroup> orConditionGroup,
            List<ConditionGroup> havingConditionGroup, Map<String, String> aliasMap, List<String> groupby,
            List<String> aggfun, List<String> groupAlias, List<String> groupSortby, String[] lazys, String cascade,
            Boolean ignorePermissions);

    // 新增、修改、删除

    T add(String id, T bean);

    /**
     * The batch add returns nothing, unlike the single add, which returns a bean.
     */
    void add(List<T> list);

    /**
     * One overload takes the id separately; the other takes only the bean.
     */
    Integer update(String id, T bean);

    Integer update(T bean);

    Integer updateBy(List<WhereCondition> conditions, T bean);

    Integer delete(String id, T bean);

    /**
     * The three deleteBy overloads take a condition list, a condition list plus a bean, or a
     * single condition plus a bean.
     */
    Integer deleteBy(List<WhereCondition> conditions);

    Integer deleteBy(List<WhereCondition> conditions, T bean);

    Integer deleteBy(WhereCondition condition, T bean);
}
