package com.evvavio.example;

import com.evvavio.event.BeanAddEvent;
import com.evvavio.event.BeanBatchAddEvent;
import com.evvavio.event.BeanBatchDeleteEvent;
import com.evvavio.event.BeanBatchUpdateEvent;
import com.evvavio.event.BeanDeleteEvent;
import com.evvavio.event.BeanUpdateEvent;
import com.evvavio.listener.BeanEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * 示例模块的订单事件监听：记下新增的订单编号
 */
@Component
public class OrderEventListener extends BeanEventListener<Order> {

	public static final List<String> ADDED_CODES = new CopyOnWriteArrayList<>();

	@Override
	public void add(BeanAddEvent<Order> beanAddEvent) {
		ADDED_CODES.add(beanAddEvent.getBean().getCode());
	}

	@Override
	public void batchAdd(BeanBatchAddEvent<Order> beanBatchAddEvent) {
	}

	@Override
	public void update(BeanUpdateEvent<Order> beanUpdateEvent) {
	}

	@Override
	public void batchUpdate(BeanBatchUpdateEvent<Order> beanBatchUpdateEvent) {
	}

	@Override
	public void delete(BeanDeleteEvent<Order> beanDeleteEvent) {
	}

	@Override
	public void batchDelete(BeanBatchDeleteEvent<Order> beanBatchDeleteEvent) {
	}
}
