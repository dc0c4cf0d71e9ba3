/*
 * Serves as the base for typed listeners of bean change events: a subclass binds T to a concrete
 * BaseBean type and implements six handlers for single and batch add, update and delete. Only the
 * add event is dispatched here: eventAdd runs asynchronously for each BeanAddEvent, keeps it only
 * when the event's bean class equals the subclass's type argument, sets the thread-local token
 * from the event's user, and then calls add. Exceptions are logged and not rethrown.
 */
package com.evvavio.listener;

import com.evvavio.cms.model.User;
import com.evvavio.event.BeanAddEvent;
import com.evvavio.event.BeanBatchAddEvent;
import com.evvavio.event.BeanBatchDeleteEvent;
import com.evvavio.event.BeanBatchUpdateEvent;
import com.evvavio.event.BeanDeleteEvent;
import com.evvavio.event.BeanEvent;
import com.evvavio.event.BeanUpdateEvent;
import com.evvavio.exception.ExceptionMessage;
import com.evvavio.model.BaseBean;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.ThreadLocalUserUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
 * BeanEvent事件监听抽象类
 * 
 * @param <T> BaseBean的子类
 */
public abstract class BeanEventListener<T extends BaseBean> {
	private final static Logger log = LoggerFactory.getLogger(BeanEventListener.class);

	/**
	 * 当前BeanEvent是否需要执行这里的方法（根据BeanEvent对应的Bean的类型，与T的类型是否相等）
	 * 
	 * @param event BeanEvent
	 * @return 结果boolean
	 */
	private boolean isExecute(BeanEvent<T> event) {
		// The type argument is resolved from this listener's runtime class, and the == test needs
		// an exact match: a listener whose T is some bean type skips events whose bean class is a
		// subclass of it.
		Class<?> clazz = event.getBeanClass();
		Class<?> tClazz = ReflectUtil.getActualTypeClass(this.getClass(), 0);
		return clazz == tClazz;
	}

	/**
	 * BeanAddEvent事件的新增单个监听
	 * 
	 * @param event BeanAddEvent<T></T>
	 */
	@Async
	@EventListener
	public void eventAdd(BeanAddEvent<T> event) {
		try {
			if (isExecute(event)) {
				User user = event.getUser();
				if (null != user) {
					// The token is copied from the event because an @Async method runs on another
					// thread, where the request thread's codes set by the filter are not visible;
					// it is set before add so the handler can read it.
					ThreadLocalUserUtil.setCode("token", user.getToken());
				} else {
					// 线程池的线程会复用，不沿用上一个事件的 token
					ThreadLocalUserUtil.setCode("token", null);
				}
				add(event);
			}
		} catch (Exception ex) {
			log.error(ExceptionMessage.getStackTrace(ex));
		}
	}

	/**
	 * BeanAddEvent事件的单个新增监听(子类需要Override这个方法)
	 * 
	 * @param beanAddEvent BeanAddEvent<T></T>
	 */
	public abstract void add(BeanAddEvent<T> beanAddEvent);
	
	/**
	 * BeanBatchAddEvent事件的新增批量监听(子类需要Override这个方法)
	 * 
	 * @param beanBatchAddEvent BeanBatchAddEvent<T></T>
	 */
	public abstract void batchAdd(BeanBatchAddEvent<T> beanBatchAddEvent);
	
	/**BeanUpdateEvent的更新单个监听(子类需要Override这个方法)
	 * 
	 * @param beanUpdateEvent BeanUpdateEvent<T></T>
	 */
	public abstract void update(BeanUpdateEvent<T> beanUpdateEvent);
	
	/**BeanBatchUpdateEvent的更新批量监听(子类需要Override这个方法)
	 * 
	 * @param beanBatchUpdateEvent BeanBatchUpdateEvent<T></T>
	 */
	public abstract void batchUpdate(BeanBatchUpdateEvent<T> beanBatchUpdateEvent);
	
	/**BeanDeleteEvent的删除单个监听(子类需要Override这个方法)
	 * 
	 * @param beanDeleteEvent BeanDeleteEvent<T></T>
	 */
	public abstract void delete(BeanDeleteEvent<T> beanDeleteEvent);
	
	/**BeanBatchDeleteEvent的删除批量监听(子类需要Override这个方法)
	 * 
	 * @param beanBatchDeleteEvent BeanBatchDeleteEvent<T></T>
	 */
	public abstract void batchDelete(BeanBatchDeleteEvent<T> beanBatchDeleteEvent);
	

}
