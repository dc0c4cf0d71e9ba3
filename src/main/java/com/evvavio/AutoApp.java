/*
 * Boots the Spring Boot application. Class loading runs the static initializer first, which points
 * ApplicationContextHelp at this class. SpringApplication.run then starts the context, which
 * registers mapper interfaces extending IBaseMapper against the mysqlSqlSessionTemplate bean and
 * exposes a RequestContextListener.
 */
package com.evvavio;

import com.evvavio.mapper.IBaseMapper;
import com.evvavio.util.ApplicationContextHelp;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.context.request.RequestContextListener;

/**
 * 程序入口：扫描 com.evvavio，把应用中 IBaseMapper 的子接口注册为 MyBatis Mapper，并开启 @Async
 */
@SpringBootApplication
@EnableAsync
@MapperScan(basePackages = "com.evvavio", markerInterface = IBaseMapper.class, sqlSessionTemplateRef = "mysqlSqlSessionTemplate")
public class AutoApp {

	static {
		// 实体扫描的根包，不依赖启动栈的最外层类
		ApplicationContextHelp.defaultBaseClass = AutoApp.class;
	}

	public static void main(String[] args) {
		// By the time run is called, class initialisation has already set defaultBaseClass, so
		// every bean created afterwards sees it.
		SpringApplication.run(AutoApp.class, args);
	}

	/**
	 * ThreadLocalFilter 排在最前，读取当前请求前须已登记到 RequestContextHolder
	 */
	@Bean
	public RequestContextListener requestContextListener() {
		// Spring's RequestContextListener binds each servlet request to the handling thread, so
		// RequestContextHolder lookups work even outside Spring MVC dispatch.
		return new RequestContextListener();
	}
}
