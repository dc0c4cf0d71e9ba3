/*
 * Dynamic-proxy handler that forwards every call unchanged to a target object and keeps the mapper
 * interface and entity class beside it as metadata that invoke itself never uses.
 */
package com.evvavio.proxy.handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Mapper 代理: 把调用转给目标 mapper。
 * 私有字段 mapperInterface（ApplicationContextHelp 反射读取，其第一个泛型参数为实体）与 getBeanClass()（MybatisXmlUtil 读取）标识实体类型。
 */
public class MyMapperInvocationHandler implements InvocationHandler {

	private final Object target;

	private final Class<?> mapperInterface;

	private final Class<?> beanClass;

	public MyMapperInvocationHandler(Object target, Class<?> mapperInterface, Class<?> beanClass) {
		this.target = target;
		this.mapperInterface = mapperInterface;
		this.beanClass = beanClass;
	}

	public Class<?> getBeanClass() {
		return beanClass;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's own exception instead of the reflective wrapper, so callers of
			// the proxy see the original exception type.
			throw e.getTargetException();
		}
	}
}
