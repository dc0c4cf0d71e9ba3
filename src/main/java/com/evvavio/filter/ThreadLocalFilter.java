/*
 * For every request, copies the menuCode, dirCode, permissions and tenantCode headers and the key
 * request parameter into thread-local codes, then looks up TokenUserService through the Spring
 * context and, when it yields a user, stores that user and its token on the thread. Control then
 * passes down the filter chain, and the finally block clears the user, the codes and the request
 * bean table whether the chain returns or throws, so a pooled servlet thread starts its next
 * request without them.
 */
package com.evvavio.filter;

import com.evvavio.model.IUser;
import com.evvavio.service.TokenUserService;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.ThreadLocalUserUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

/**
 * 请求过滤器
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@WebFilter(filterName = "ThreadLocalFilter")
public class ThreadLocalFilter extends GenericFilterBean {
	/**
	 * 过滤器
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		//获取HttpServletRequest对象
		HttpServletRequest httpRequest = asHttp(request);
		// 获取请求头
		String menuCode = httpRequest.getHeader("menuCode");
		String dirCode = httpRequest.getHeader("dirCode");
		String permissions = httpRequest.getHeader("permissions");
		String tenantCode = httpRequest.getHeader("tenantCode");
		
		// Only tenantCode is guarded: when that header is absent nothing is written, whereas
		// menuCode, dirCode and permissions are stored even as null.
		if(null != tenantCode) {
			ThreadLocalUserUtil.setCode("tenantCode", tenantCode);
		}
		
		String key = httpRequest.getParameter("key");
		
		ThreadLocalUserUtil.setCode("menuCode", menuCode);
		ThreadLocalUserUtil.setCode("dirCode", dirCode);
		ThreadLocalUserUtil.setCode("permissions", permissions);
		ThreadLocalUserUtil.setCode("key", key);
		
		try {
			
			// 设置当前用户
			TokenUserService userService = ApplicationContextHelp.getSpringBean(TokenUserService.class);
			// When no TokenUserService bean or no user is found, the chain still runs, just with
			// no current user and no token code on the thread.
			if (null != userService) {
				IUser user = userService.getUser();
				if (null != user) {
					ThreadLocalUserUtil.setCurrentUser(user);
					ThreadLocalUserUtil.setCode("token", user.getToken());
				}
			}
			
			// 链执行下一个请求
			chain.doFilter(request, response);
		} finally {
			// 移除当前用户
			ThreadLocalUserUtil.removeCurrentUser();
			// 移除Code
			ThreadLocalUserUtil.removeCode();
			// 移除BeanTable
			ThreadLocalUserUtil.removeCurrentRequestBeanTable();
		}
	}
	
	/**
	 * 获取HttpServletRequest
	 * @param request ServletRequest
	 * @return HttpServletRequest
	 */
	private HttpServletRequest asHttp(ServletRequest request) {
		return (HttpServletRequest) request;
	}
}
