/*
 * Declares a chainable query builder for bean type T: every builder method returns
 * IQueryWrapper<T>, while list, one, total, listValue and oneValue return List<T>, T, Integer or
 * typed field values instead.
 */
package com.evvavio.interfaces;

import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.model.sql.WhereCondition;

import java.util.List;
import java.util.Map;

/**
 * 链式查询: 条件、分组、排序、分页、输出字段，最后以 list/one/total/listValue/oneValue 执行。
 *
 * @param <T> 对象类型
 */
public interface IQueryWrapper<T> {

    // 条件连接与条件组

    IQueryWrapper<T> and();

    IQueryWrapper<T> or();

    IQueryWrapper<T> andNew();

    IQueryWrapper<T> orNew();

    IQueryWrapper<T> lastOr(WhereCondition... conditions);

    IQueryWrapper<T> andCondition(WhereCondition condition);

    /**
     * The plural forms take lists of the same items that their singular counterparts take one at a
     * time.
     */
    IQueryWrapper<T> andConditions(List<WhereCondition> conditions);

    IQueryWrapper<T> andConditionGroup(ConditionGroup conditionGroup);

    IQueryWrapper<T> andConditionGroupList(List<ConditionGroup> conditionGroupList);

    IQueryWrapper<T> orConditionGroup(ConditionGroup conditionGroup);

    IQueryWrapper<T> orConditionGroupList(List<ConditionGroup> conditionGroupList);

    IQueryWrapper<T> addGroupByCondition(GroupByCondition groupByCondition);

    IQueryWrapper<T> addQueryFilter(QueryFilter queryFilter);

    /**
     * Joins are added as one LeftJoinCondition per call.
     */
    IQueryWrapper<T> leftJoin(LeftJoinCondition leftJoinCondition);

    // 条件

    IQueryWrapper<T> eq(String key, Object value);

    IQueryWrapper<T> ne(String key, Object value);

    IQueryWrapper<T> gt(String key, Object value);

    IQueryWrapper<T> ge(String key, Object value);

    IQueryWrapper<T> lt(String key, Object value);

    IQueryWrapper<T> le(String key, Object value);

    /**
     * in and notIn take their values as varargs, so an existing array can be passed directly, and
     * a call with no values passes an empty array.
     */
    IQueryWrapper<T> in(String key, Object... values);

    IQueryWrapper<T> notIn(String key, Object... values);

    IQueryWrapper<T> like(String key, String value);

    IQueryWrapper<T> notLike(String key, String value);

    IQueryWrapper<T> startsWith(String key, String value);

    IQueryWrapper<T> endsWith(String key, String value);

    IQueryWrapper<T> isNull(String key);

    IQueryWrapper<T> isNotNull(String key);

    IQueryWrapper<T> between(String key, Object value1, Object value2);

    IQueryWrapper<T> notBetween(String key, Object value1, Object value2);

    IQueryWrapper<T> setin(String field, String value);

    /**
     * Unlike setin, this method takes the separator explicitly, while FindInSetCondition falls
     * back to a comma when it is built without one.
     */
    IQueryWrapper<T> findInSet(String field, String value, String separator);

    IQueryWrapper<T> frame(String field, Object startValue, Object endValue);

    IQueryWrapper<T> period(String beginField, String endField, Object value);

    IQueryWrapper<T> searchby(String searchby, String keywords);

    // 分组

    IQueryWrapper<T> groupCount(String field);

    IQueryWrapper<T> groupMax(String field);

    IQueryWrapper<T> groupMaxAgg(String field);

    IQueryWrapper<T> groupMin(String field);

    IQueryWrapper<T> groupSum(String field);

    IQueryWrapper<T> groupAvg(String field);

    IQueryWrapper<T> groupSortbyAsc(String field);

    IQueryWrapper<T> groupSortbyDesc(String field);

    /**
     * having takes one WhereCondition, whereas IService passes having conditions as lists of
     * ConditionGroup.
     */
    IQueryWrapper<T> having(WhereCondition condition);

    // 排序、分页与输出

    IQueryWrapper<T> sortbyAsc(String name);

    IQueryWrapper<T> sortbyDesc(String name);

    /**
     * page and pager are boxed Integers, so callers can pass null.
     */
    IQueryWrapper<T> page(Integer page, Integer pager);

    /**
     * filters, ignores, fixeds and lazys each take field names as varargs, and a call with no
     * arguments passes an empty array.
     */
    IQueryWrapper<T> filters(String... filters);

    IQueryWrapper<T> ignores(String... ignores);

    IQueryWrapper<T> fixeds(String... fixeds);

    IQueryWrapper<T> lazys(String... lazys);

    IQueryWrapper<T> alias(String oldName, String newName);

    /**
     * aliasMap supplies many renames at once, where alias takes a single old/new pair.
     */
    IQueryWrapper<T> aliasMap(Map<String, String> aliasMap);

    /**
     * This takes a primitive boolean, whereas IService's getList takes a nullable Boolean.
     */
    IQueryWrapper<T> ignorePermissions(boolean ignorePermissions);

    // 执行

    List<T> list();

    T one();

    Integer total();

    <V> List<V> listValue(String field, Class<V> type);

    <V> V oneValue(String field, Class<V> type);
}
