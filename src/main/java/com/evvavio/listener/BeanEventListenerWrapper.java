package com.evvavio.listener;

import com.evvavio.event.BeanAddEvent;
import com.evvavio.event.BeanBatchAddEvent;
import com.evvavio.event.BeanBatchDeleteEvent;
import com.evvavio.event.BeanBatchUpdateEvent;
import com.evvavio.event.BeanDeleteEvent;
import com.evvavio.event.BeanUpdateEvent;
import com.evvavio.model.BaseBean;

/**
 * BeanEvent事件监听空实现
 * 
 * @param <T>
 *            BaseBean的子类
 */
public class BeanEventListenerWrapper<T extends BaseBean> extends BeanEventListener<T> {
	
	/**
	 * BeanAddEvent事件的单个新增监听(子类需要Override这个方法)
	 * @param beanAddEvent BeanAddEvent<T>
	 */
	@Override
	public void add(BeanAddEvent<T> beanAddEvent) {
	}
	
	/**
	 * BeanBatchAddEvent事件的新增批量监听(子类需要Override这个方法)
	 * @param beanBatchAddEvent BeanBatchAddEvent<T></T>
	 */
	@Override
	public void batchAdd(BeanBatchAddEvent<T> beanBatchAddEvent) {
	}

	/**BeanUpdateEvent的更新单个监听(子类需要Override这个方法)
	 * 
	 * @param beanUpdateEvent BeanUpdateEvent<T></T>
	 */
	@Override
	public void update(BeanUpdateEvent<T> beanUpdateEvent) {		
	}
	
	/**BeanBatchUpdateEvent的更新批量监听(子类需要Override这个方法)
	 * 
	 * @param beanBatchUpdateEvent BeanBatchUpdateEvent<T></T>
	 */
	@Override
	public void batchUpdate(BeanBatchUpdateEvent<T> beanBatchUpdateEvent) {		
	}

	/**BeanDeleteEvent的删除单个监听(子类需要Override这个方法)
	 * 
	 * @param beanDeleteEvent BeanDeleteEvent<T></T>
	 */
	@Override
	public void delete(BeanDeleteEvent<T> beanDeleteEvent) {		
	}

	/**BeanBatchDeleteEvent的删除批量监听(子类需要Override这个方法)
	 * 
	 * @param beanBatchDeleteEvent BeanBatchDeleteEvent<T></T>
	 */
	@Override
	public void batchDelete(BeanBatchDeleteEvent<T> beanBatchDeleteEvent) {		
	}
	
}
