package com.evvavio.interfaces;

import com.evvavio.model.sql.WhereCondition;

/**
 * 以新的条件组追加条件 (与前面条件组的关系为 或)。
 *
 * @param <T> 对象类型
 */
public interface IOrQueryWrapper<T> {

    /** 新条件组，组内条件以 AND 连接 */
    IQueryWrapper<T> and(WhereCondition... conditions);

    /** 新条件组，组内条件以 OR 连接 */
    IQueryWrapper<T> or(WhereCondition... conditions);
}
