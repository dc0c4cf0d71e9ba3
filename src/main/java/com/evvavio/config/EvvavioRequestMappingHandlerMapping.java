/*
 * Extends Spring MVC's annotation handler mapping so that controller methods get a
 * "/project/version/module" prefix, except methods on a fixed list of framework controllers or on
 * classes whose PathHandler annotation has value false. Spring calls getMappingForMethod once per
 * handler method during super.afterPropertiesSet. That call creates the ProjectNameHandler if it
 * does not exist yet, requires exactly one HTTP method, rewrites "/s/" in the patterns, then
 * combines the mapping with the prefix. Each resulting mapping is recorded in customMethod
 * (prefixed) or baseMethod (unprefixed), and afterPropertiesSet logs both lists once registration
 * has finished.
 */
package com.evvavio.config;

import com.evvavio.annotation.path.PathHandler;
import com.evvavio.controller.ApiController;
import com.evvavio.controller.BaseController;
import com.evvavio.controller.Controller;
import com.evvavio.controller.ManagementController;
import com.evvavio.controller.ReportApiController;
import com.evvavio.controller.RpcController;
import com.evvavio.util.ReflectUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestMethodsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class EvvavioRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
	private static final Logger log = LoggerFactory.getLogger(EvvavioRequestMappingHandlerMapping.class);

	/**
	 * Built from the ProjectNameProperites bean and still null when Spring first calls
	 * getMappingForMethod, which creates it on demand.
	 */
	private ProjectNameHandler handler;

	/**
	 * Filled on the first call to getBaseControllers and reused afterwards.
	 */
	private List<Class<?>> baseControllers;

	/**
	 * Descriptions of mappings left unprefixed; customMethod below holds the prefixed ones, and
	 * both are only read for the startup log.
	 */
	private List<String> baseMethod = new ArrayList<>();
	private List<String> customMethod = new ArrayList<>();

	@Override
	public void afterPropertiesSet() {
		// The super call detects handler methods and calls getMappingForMethod for each, so both
		// lists are complete before they are logged below.
		super.afterPropertiesSet();

		// Replaces the handler created during method registration with a freshly built one.
		handler = initProjectNameHandler();
		log.info("---------------------------------自定义业务拦截---------------------------------");
		if (null != customMethod && customMethod.size() > 0) {

			for (String s:customMethod) {
				log.info(s);
			}
		}
		log.info("--------------------------------------------------------------------------------");

		log.info("---------------------------------框  架  拦  截---------------------------------");
		if (null != baseMethod && baseMethod.size() > 0) {
			for (String s:baseMethod) {
				log.info(s);
			}
		}
		log.info("--------------------------------------------------------------------------------");

	}

	@Override
	protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
		// The result is null for methods without a request mapping, and those pass through
		// unchanged.
		RequestMappingInfo info = super.getMappingForMethod(method, handlerType);
		RequestMappingInfo.BuilderConfiguration config = super.getBuilderConfiguration();
		if (null == handler) {
			handler = initProjectNameHandler();
		}
		if (null != info && null != handler) {
			if (!isBaseController(handlerType)) {
				RequestMethodsRequestCondition httpMethods = info.getMethodsCondition();

				Set<RequestMethod> ms = httpMethods.getMethods();
				// An empty set (no method declared) or a set such as {GET, POST} ends the process
				// with exit code -1 during startup.
				if (null == ms || ms.size() != 1) {
					log.error("不支持单个方法同时支持种 RequestMethod, 如果需要同时支持多种请求方法请重新定义新方法 调用旧方法" + handlerType);
					log.error("类:" + handlerType);
					log.error("方法:" + method);
					System.exit(-1);
				}
				
				// Runs before combining, because combine builds a new info whose patterns are
				// derived from these.
				this.fixedslash(info);
				
				// The returned info is what gets registered; with prefix "/shop/v1/order" and
				// pattern "/list" the path becomes "/shop/v1/order/list".
				info = handler.combineRequestMappingInfo(info, config);
				customMethod.add(info+"  -->" + handlerType + "." + method.getName());
			} else {
				baseMethod.add(info+"  -->" + handlerType + "." + method.getName());	
			}
			return  info;
		}else {
			return info;
		}
	}

	private List<Class<?>> getBaseControllers() {
		if (null == this.baseControllers) {
			baseControllers = new ArrayList<>();
			baseControllers.add(BasicErrorController.class);
			baseControllers.add(ApiController.class);
			baseControllers.add(BaseController.class);
			baseControllers.add(Controller.class);
			baseControllers.add(ManagementController.class);
			baseControllers.add(ReportApiController.class);
			baseControllers.add(RpcController.class);
		}
		return baseControllers;
	}

	/**
	 * Returns true when the class carries PathHandler with value false, or equals one of the
	 * listed classes exactly; subclasses of listed classes are not matched by equals.
	 */
	private boolean isBaseController(Class<?> handlerType) {
		// 自定义注解
		PathHandler ph = ReflectUtil.getClassAnnotation(handlerType, PathHandler.class);
		if (null != ph) {
			if (!ph.value()) {
				return true;
			}
		}

		for (Class<?> c : getBaseControllers()) {
			if (handlerType.equals(c)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 *	将路径中的 "/s/" 替换为 "s/"，通过反射直接修改路径集合
	 */
	private void fixedslash(RequestMappingInfo info) {
		PatternsRequestCondition patterns = info.getPatternsCondition();
		// A null patterns condition leaves the info untouched.
		if (null != patterns) {
			Set<String> set = patterns.getPatterns();
			boolean flag = false;
			String oldStr = null;
			String newStr = null;
			// Only the last matching pattern is remembered, and replace changes every "/s/" in it;
			// for example "/a/s/b" becomes "/as/b".
			for (String	s:set)	{
				if (s.indexOf("/s/") != -1) {
					flag = true;
					oldStr = s;
					newStr = s.replace("/s/", "s/");
				}
				
			}
			if (flag) {
				// The JDK's unmodifiable collection wrapper keeps the wrapped collection in a
				// field named c, so reading that field lets the pattern be swapped in place.
				Field c = ReflectUtil.getField(set, "c");
				c.setAccessible(true);
				try {
					@SuppressWarnings("unchecked")
					Collection<String> object = (Collection<String>) c.get(set);
					object.remove(oldStr);
					object.add(newStr);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					e.printStackTrace();
				}
				
			}
			
		}
	}

	/**
	 * Needs the application context; that context is already set whenever Spring registers
	 * mappings.
	 */
	protected ProjectNameHandler initProjectNameHandler() {
		ProjectNameProperites properites = obtainApplicationContext().getBean(ProjectNameProperites.class);

		return new ProjectNameHandler(properites);
	}

}
