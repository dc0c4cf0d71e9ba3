/*
 * Adds an AND-led condition group to a shared QueryWrapper: each call sets the wrapper's ecs,
 * appends a group to its lazily created andConditionGroup list, passes any given conditions to
 * where, and returns that same wrapper so chaining continues on it.
 */
package com.evvavio.service.query;

import com.evvavio.interfaces.IAndQueryWrapper;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.AndOrConditionGroup;
import com.evvavio.model.sql.WhereCondition;

import java.util.ArrayList;

public class AndQueryWrapper<T extends BaseBean> implements IAndQueryWrapper<T> {

	/**
	 * Shared, not copied; every call mutates it in place.
	 */
	private QueryWrapper<T> wrapper;

	public AndQueryWrapper(QueryWrapper<T> wrapper) {
		this.wrapper = wrapper;
	}
	
	@Override
	public QueryWrapper<T> and(WhereCondition... conditions) {
		this.wrapper.ecs = "AND";
		if (this.wrapper.andConditionGroup == null) {
			this.wrapper.andConditionGroup = new ArrayList<>();
		}
		// 与与关系的且条件组
		this.wrapper.andConditionGroup.add(new AndAndConditionGroup());
		// A null array skips the loop, but the empty group has already been appended.
		if (null != conditions) {
			for (WhereCondition c : conditions) {
				this.wrapper.where(c);
			}
		}
		return this.wrapper;
	}

	@Override
	public QueryWrapper<T> or(WhereCondition... conditions) {
		// 下一个where语句的和它前面条件的连接关系为：或
		this.wrapper.ecs = "OR";
		if (this.wrapper.andConditionGroup == null) {
			this.wrapper.andConditionGroup = new ArrayList<>();
		}
		// 与或关系的且条件组
		this.wrapper.andConditionGroup.add(new AndOrConditionGroup());
		if (null != conditions) {
			for (WhereCondition c : conditions) {
				this.wrapper.where(c);
			}
		}
		return this.wrapper;
	}

}
