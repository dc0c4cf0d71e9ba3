/*
 * Acts as a JDK dynamic proxy handler that wraps a service object in programmatic Spring
 * transactions driven by @Transactional on the target's public methods. The constructor scans
 * those methods once, recording for each whether it is annotated and which propagation it
 * declares, keyed by class name, method name and parameter types. Each proxied call rebuilds that
 * key, opens a transaction with the recorded propagation when the method is transactional, invokes
 * the target reflectively, then commits on normal return or rolls back on a RuntimeException or
 * InvocationTargetException before rethrowing.
 */
package com.evvavio.proxy.handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class MyServiceInvocationHandler implements InvocationHandler {

	Class<?> beanClass;
	Object target;
	DataSourceTransactionManager transactionManager;

	Map<String, Boolean> methodTransactionManagerMap = new HashMap<String, Boolean>(); 
	Map<String, Integer> methodPropagationBehavior = new HashMap<String,Integer>();

	public Class<?> getBeanClass() {
		return beanClass;
	}

	public MyServiceInvocationHandler(Object target, Class<?> beanClass,
									  DataSourceTransactionManager transactionManager) {
		this.target = target;
		this.beanClass = beanClass;
		this.transactionManager = transactionManager;
		
		initMethodAnnotationTransaction(target);
	}

	private void initMethodAnnotationTransaction(Object target){
		
		String className = target.getClass().getName();
		Method[] methods = target.getClass().getMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			// 参数类型也在键中，重载的方法各有各的事务配置
			String key = className + methodName + Arrays.toString(method.getParameterTypes());
			Transactional transactional = method.getAnnotation(Transactional.class);
			
			if(null != transactional) {
				int behavior = transactional.propagation().value();		
				methodPropagationBehavior.put(key, behavior);
			}

			methodTransactionManagerMap.put(key, transactional != null);
		}
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		
		String className = target.getClass().getName();
		String methodName = method.getName();
		
		// Built exactly as in initMethodAnnotationTransaction so lookups match; for a target class
		// com.x.FooService and method save(String), the key is "com.x.FooServicesave[class
		// java.lang.String]".
		String key = className + methodName + Arrays.toString(method.getParameterTypes());
		Boolean hasTransaction = methodTransactionManagerMap.get(key);

		TransactionStatus status = null;
		if (hasTransaction) {
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			
			Integer behavior = methodPropagationBehavior.get(key) == null 
					   ? TransactionDefinition.PROPAGATION_REQUIRES_NEW
					   : methodPropagationBehavior.get(key);
			
			def.setPropagationBehavior(behavior);
			// getTransaction ties the transaction to the calling thread, so the commit or rollback
			// below must run on this same thread with this same status.
			status = transactionManager.getTransaction(def);
		}

		Object result = null;
		try {
			result = method.invoke(target, args);
		} catch (RuntimeException | InvocationTargetException e) {
			// exceptions thrown by the target method arrive wrapped in InvocationTargetException
			if (hasTransaction) {
				transactionManager.rollback(status);
			}
			throw e;
		}
		if (hasTransaction) {
			transactionManager.commit(status);
		}
		return result;
	}
}
