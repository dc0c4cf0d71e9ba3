/*
 * Listens for added orders and records, for each new order, its code and the token found on the
 * handling thread. Both collections are static and thread-safe, so tests can read them after a
 * request finishes.
 */
package com.evvavio.example;

import com.evvavio.event.BeanAddEvent;
import com.evvavio.listener.BeanEventListenerWrapper;
import com.evvavio.util.ThreadLocalUserUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * 示例模块的订单事件监听：记下新增的订单编号及处理时线程上的 token
 */
@Component
public class OrderEventListener extends BeanEventListenerWrapper<Order> {

	/**
	 * Codes in the order the add events arrived. Duplicates are kept.
	 */
	public static final List<String> ADDED_CODES = new CopyOnWriteArrayList<>();

	/** 订单编号 -> 处理新增事件时线程上的 token（没有时为 "null"） */
	public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	@Override
	public void add(BeanAddEvent<Order> beanAddEvent) {
		// String.valueOf turns a missing token into the text "null" before it is stored. The map
		// is keyed by code, so a later event for the same code replaces the earlier token.
		TOKENS.put(beanAddEvent.getBean().getCode(), String.valueOf(ThreadLocalUserUtil.getCode("token")));
		ADDED_CODES.add(beanAddEvent.getBean().getCode());
	}
}
