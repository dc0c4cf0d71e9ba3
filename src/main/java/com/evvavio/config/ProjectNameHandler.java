/*
 * Builds the "/project/version/module" prefix from ProjectNameProperites once and prepends it to a
 * request mapping.
 */
package com.evvavio.config;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * ProjectNameHandler
 *
 * 
 * @description: 根据 配置文件创建服务路径
 *
 */
public class ProjectNameHandler {

	private String prefix;

	public ProjectNameHandler(ProjectNameProperites properites) {

		String project = properites.getProject();
		String version = properites.getVersion();
		String module = properites.getModule();

		// A missing project, version or module ends the process; for example "shop", "v1" and
		// "order" give "/shop/v1/order".
		if (null == project || null == version || null == module) {
			System.err.println("在配置文件中未找到 project、version、module 的配置，请先配置");
			System.exit(-1);
		}
		this.prefix = "/" + project + "/" + version + "/" + module;
	}

	RequestMappingInfo combineRequestMappingInfo(RequestMappingInfo original,
			RequestMappingInfo.BuilderConfiguration config) {
		RequestMappingInfo info = null;
		if (this.prefix != null) {
			// combine places the prefix pattern before each original pattern and keeps the
			// original's methods and other conditions.
			info = RequestMappingInfo.paths(prefix).options(config).build().combine(original);
		}
		return info;
	}

}
