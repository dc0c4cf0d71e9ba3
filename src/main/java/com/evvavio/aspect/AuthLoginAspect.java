/*
 * Wraps methods annotated with AuthLogin, letting the login method run first. Only when it returns
 * a Response with code 0 and a non-null user does the advice issue a session token. The token is
 * written onto the user, stored in ThreadLocalUserUtil under "token", and registered with
 * TokenUserService together with the client IP and the operating system and browser parsed from
 * User-Agent. The response, possibly modified, is returned to the caller.
 */
package com.evvavio.aspect;

import com.evvavio.cms.model.User;
import com.evvavio.model.web.Response;
import com.evvavio.service.TokenUserService;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.IpUtil;
import com.evvavio.util.ThreadLocalUserUtil;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * In Spring, a lower Order value wraps further out, so this advice sits inside any aspect ordered
 * below 4.
 */
@Aspect
@Component
@Order(4)
public class AuthLoginAspect {

	private final static Logger logger = LoggerFactory.getLogger(AuthLoginAspect.class);

	@Pointcut("@annotation(com.evvavio.annotation.auth.AuthLogin)")
	public void login() {
	}

	@Around("login()")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		// The service is looked up on every call through ApplicationContextHelp instead of being
		// injected.
		TokenUserService userService = ApplicationContextHelp.getSpringBean(TokenUserService.class);
		// The advised method must return Response<User>; any other return type fails this cast.
		@SuppressWarnings("unchecked")
		Response<User> response = (Response<User>) joinPoint.proceed();
		if (0 == response.getCode()) {
			User user = response.getResult();
			String token = null;
			if (null != user) {
				// 生成token
				token = UUID.randomUUID().toString().replace("-", "");
				user.setToken(token);
				response.setResult(user);
				// 设置线程
				ThreadLocalUserUtil.setCode("token", user.getToken());
			}
			if (null != user) {
				HttpServletRequest request = ApplicationContextHelp.getRequest();
				String ua = request.getHeader("User-Agent");
				String ipaddr = IpUtil.getIpAddr(request);
				String os = null;
				String browser = null;
				// Any parsing failure is swallowed, so login still succeeds with the operating
				// system and browser left null.
				try {
					UserAgent userAgent = UserAgent.parseUserAgentString(ua);
					OperatingSystem operatingSystem = userAgent.getOperatingSystem();
					if (null != operatingSystem) {
						os = operatingSystem.getName();
					}
					Browser browserInfo = null != userAgent ? userAgent.getBrowser() : null;
					if (null != browserInfo) {
						// For example, name "Chrome" with version "120.0" gives "Chrome 120.0".
						browser = browserInfo.getName() + " " + browserInfo.getVersion(ua).getVersion();
					}
				} catch (Exception e) {
					// 无法解析User-Agent时忽略，系统和浏览器信息留空
				}
				userService.addUser(token, ipaddr, os, browser, user);
			}
		}
		// The code is logged for every login attempt, whether it succeeded or failed.
		logger.info("用户登录:{}", response.getCode());
		return response;
	}
}
