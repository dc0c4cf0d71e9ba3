/*
 * Adds shorthand overloads on top of the query, insert, update and delete calls inherited from
 * MethodService. Each single-condition overload wraps its condition in a one-element list and
 * forwards to the list overload, so one path handles each operation. Id-based calls build an
 * EqCondition on the column "id". Reads start from getQuery() and finish with one(), list() or
 * total(), adding conditions through andConditions or andConditionGroup.
 */
package com.evvavio.service;

import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.WhereCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * 对于MethodService<T>可以进行部分方法的简化。
 * 此类方法将表名和字段全部忽略了，不建议在开发中使用，只为方便设计。
 */
public class SimplifiedService<T extends BaseBean> extends MethodService<T> {

    /**
     * Builds an equality on "id" and reads a single bean through one().
     */
    public T getById(String id) {
        return getQuery().eq("id", id).one();
    }

    public T getOne(WhereCondition condition) {
        // A new one-element list is built on each call, so the caller's condition is passed on by
        // itself.
        List<WhereCondition> conditions = new ArrayList<>();
        conditions.add(condition);
        return getOne(conditions);
    }

    public T getOne(List<WhereCondition> conditions) {
        return getQuery().andConditions(conditions).one();
    }

    public T getOne(ConditionGroup conditionGroup) {
        return getQuery().andConditionGroup(conditionGroup).one();
    }

    /**
     * No condition is added, so the query runs with only what getQuery() supplies.
     */
    public List<T> getList() {
        return getQuery().list();
    }

    public List<T> getList(WhereCondition condition) {
        List<WhereCondition> conditions = new ArrayList<>();
        conditions.add(condition);
        return getList(conditions);
    }

    public List<T> getList(List<WhereCondition> conditions) {
        return getQuery().andConditions(conditions).list();
    }

    public List<T> getList(ConditionGroup conditionGroup) {
        return getQuery().andConditionGroup(conditionGroup).list();
    }

    public Integer getTotal(WhereCondition condition) {
        List<WhereCondition> conditions = new ArrayList<>();
        conditions.add(condition);
        return getTotal(conditions);
    }

    public Integer getTotal(List<WhereCondition> conditions) {
        return getQuery().andConditions(conditions).total();
    }

    public Integer getTotal(ConditionGroup conditionGroup) {
        return getQuery().andConditionGroup(conditionGroup).total();
    }

    /**
     * Inserts one bean per call to add(T), not as a batch. A null or empty list makes no call.
     */
    public void add(List<T> list) {
        if (null != list) {
            for (T bean : list) {
                add(bean);
            }
        }
    }

    public Integer delete(String id) {
        // The T-typed null local makes the call bind to the deleteBy overload that takes a bean.
        // For example, delete("7") runs deleteBy(EqCondition("id", "7"), null).
        T bean = null;
        return deleteBy(new EqCondition("id", id), bean);
    }

    public Integer deleteBy(WhereCondition condition) {
        List<WhereCondition> conditions = new ArrayList<>();
        conditions.add(condition);
        return deleteBy(conditions);
    }

    public Integer deleteBy(List<WhereCondition> conditions) {
        // ignoreEvent is fixed to false here and in the overload below, so these paths never ask
        // to skip events.
        Boolean ignoreEvent = false;
        T bean = null;
        return deleteBy(conditions, bean, ignoreEvent);
    }

    public Integer deleteBy(List<WhereCondition> conditions, T bean) {
        Boolean ignoreEvent = false;
        return deleteBy(conditions, bean, ignoreEvent);
    }

    public Integer deleteBy(WhereCondition condition, T bean) {
        List<WhereCondition> conditions = new ArrayList<>();
        conditions.add(condition);
        return deleteBy(conditions, bean);
    }

    /**
     * The match value comes from bean.getId(), so the bean must be non-null. A null id is passed
     * into the EqCondition as it is.
     */
    public Integer update(T bean) {
        return updateBy(new EqCondition("id", bean.getId()), bean);
    }

    public Integer updateBy(WhereCondition condition, T bean) {
        List<WhereCondition> conditions = new ArrayList<>();
        conditions.add(condition);
        return updateBy(conditions, bean);
    }



}
