/*
 * Adapts the condition-list service methods to a fluent query builder. getTotal, getList and
 * getOne each build a fresh QueryWrapper bound to this service, feed it the AND and OR condition
 * groups, the group-by and the filter, and finish with total(), list() or one(). The id-based add,
 * update and delete put the id on the bean, or turn it into an equality condition on the "id"
 * column, and then hand off to the inherited methods. setCurrentRequestBeanTable records a table
 * name under this service's bean class through ThreadLocalUserUtil.
 */
package com.evvavio.service;

import com.evvavio.interfaces.IQueryWrapper;
import com.evvavio.interfaces.IService;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.service.mybatis.MybatisSqlService;
import com.evvavio.service.query.QueryWrapper;
import com.evvavio.util.ThreadLocalUserUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** 
* @ClassName: BaseService
* @Description:  业务层基础类，提供基础方法。用于集成及开发
* @param <T> Bean实体类
*/
public class BaseService<T extends BaseBean> extends SimplifiedService<T> implements IService<T> {
	
	/**
	 * Spring fills this field by injection, so it is set only when the service instance is created
	 * by Spring.
	 */
	@Autowired
	private MybatisSqlService sqlService;
	
	/**
	 * 
	 * @Title: getSqlService 
	 * @Description: 获取数据层服务
	 * @return MybatisSqlService MybatisSqlService
	 */
	public MybatisSqlService getSqlService() {
		return sqlService;
	}
	
	@Override
	public IQueryWrapper<T> getQuery() {
		// Each call returns a new wrapper, so conditions, paging and sorting from one query never
		// carry into the next.
		return new QueryWrapper<T>(this);
	}
	
	@Override
	public Integer getTotal(List<ConditionGroup> andConditionGroupList,List<ConditionGroup> orConditionGroupList,GroupByCondition groupByCondition,QueryFilter queryFilter) {
		return getQuery()
					   .andConditionGroupList(andConditionGroupList)
					   .orConditionGroupList(orConditionGroupList)
					   .addGroupByCondition(groupByCondition)
					   .addQueryFilter(queryFilter)
					   .total();
	}
	
	@Override
	public List<T> getList(List<ConditionGroup> andConditionGroupList,List<ConditionGroup> orConditionGroupList,GroupByCondition groupByCondition,QueryFilter queryFilter,Integer page,Integer pager) {
		return getQuery()
					   .andConditionGroupList(andConditionGroupList)
					   .orConditionGroupList(orConditionGroupList)
					   .addGroupByCondition(groupByCondition)
					   .addQueryFilter(queryFilter)
					   .page(page, pager)
					   .list();
	}
	
	@Override
	public T getOne(List<ConditionGroup> andConditionGroupList,List<ConditionGroup> orConditionGroupList,GroupByCondition groupByCondition,QueryFilter queryFilter,Integer page,Integer pager) {
		return getQuery()
					   .andConditionGroupList(andConditionGroupList)
					   .orConditionGroupList(orConditionGroupList)
					   .addGroupByCondition(groupByCondition)
					   .addQueryFilter(queryFilter)
					   .page(page, pager)
					   .one();
	}
	
	@Override
	public  T add(String id,  T bean) {
		// A null id leaves the bean's own id untouched, so a caller can pre-set the id on the bean
		// and pass null here.
		if(null != id) {
			bean.setId(id);
		}
		return super.add(bean);
	}
	
	@Override
	public Integer update(String id,  T bean) {
		// The match is on the "id" column only, so every row with that id gets the bean's values.
		return super.updateBy(new EqCondition("id", id), bean);
	}
	
	@Override
	public Integer delete(String id,T bean) {
		// The bean goes to deleteBy along with the id condition, so the inherited delete sees both
		// the condition and the bean's other values.
		return deleteBy(new EqCondition("id", id),bean);
	}
	
	/**
	 * 
	 * @Title: setCurrentRequestBeanTable 
	 * @Description: 设置表 ，但是用于高内聚，但是可能会设计到修改表的情况，或者使用分割表等，需要用到这里
	 * @param tableName void
	 */
	public void setCurrentRequestBeanTable(String tableName) {
		// The name is stored under this service's bean class, which lets later work for the same
		// bean use a different or split table.
		ThreadLocalUserUtil.setCurrentRequestBeanTable(getBeanClass(), tableName);
	}
}
