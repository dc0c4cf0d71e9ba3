/*
 * Opens a group after an OR: and() and or() set the wrapper's ecs, append an OR-AND or OR-OR group
 * to its lazily created andConditionGroup list, send the given conditions through where, and
 * return the same wrapper.
 */
package com.evvavio.service.query;

import com.evvavio.interfaces.IOrQueryWrapper;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.OrAndConditionGroup;
import com.evvavio.model.sql.OrOrConditionGroup;
import com.evvavio.model.sql.WhereCondition;

import java.util.ArrayList;

public class OrQueryWrapper<T extends BaseBean> implements IOrQueryWrapper<T> {

	
	private QueryWrapper<T> wrapper;

	public OrQueryWrapper(QueryWrapper<T> wrapper) {
		this.wrapper = wrapper;
	}
	
	@Override
	public QueryWrapper<T> and(WhereCondition... conditions) {
		// The next where joins by AND; this is set before any condition below is added.
		this.wrapper.ecs = "AND";
		if (this.wrapper.andConditionGroup == null) {
			this.wrapper.andConditionGroup = new ArrayList<>();
		}
		// 或与关系的且条件组
		this.wrapper.andConditionGroup.add(new OrAndConditionGroup());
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
		// 或或关系的且条件组
		this.wrapper.andConditionGroup.add(new OrOrConditionGroup());
		// A null array skips the loop, but the group stays.
		if (null != conditions) {
			for (WhereCondition c : conditions) {
				this.wrapper.where(c);
			}
		}
		return this.wrapper;
	}

}
