package com.evvavio.example;

import com.evvavio.event.BeanAddEvent;
import com.evvavio.listener.BeanEventListenerWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * 示例模块的订单事件监听：记下新增的订单编号
 */
@Component
public class OrderEventListener extends BeanEventListenerWrapper<Order> {

	public static final List<String> ADDED_CODES = new CopyOnWriteArrayList<>();

	@Override
	public void add(BeanAddEvent<Order> beanAddEvent) {
		ADDED_CODES.add(beanAddEvent.getBean().getCode());
	}
}
