/*
 * Wraps methods annotated with AuthLogout, letting the logout method run first. When its Response
 * has code 0, the token read from ThreadLocalUserUtil is removed from TokenUserService and the
 * result is cleared. Errors during removal are printed and swallowed, so the caller still receives
 * the original response.
 */
package com.evvavio.aspect;

import com.evvavio.model.web.Response;
import com.evvavio.service.TokenUserService;
import com.evvavio.util.ThreadLocalUserUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(4)
public class AuthLogoutAspect {
	
	private final static Logger logger = LoggerFactory.getLogger(AuthLogoutAspect.class);
	
	@Autowired
	private TokenUserService userService;
	
	@Pointcut("@annotation(com.evvavio.annotation.auth.AuthLogout)")
	public void logout(){}
	
	@Around("logout()")	
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		@SuppressWarnings("unchecked")
		Response<Object> response = (Response<Object>) joinPoint.proceed();
		if(0 == response.getCode()) {
			try {
				String token = ThreadLocalUserUtil.getCurrentUserToken();
				// If there is no token on the thread, nothing is removed and the result is left as
				// the method returned it.
				if (null != token){
					userService.removeUser(token);
					response.setResult(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		logger.info("用户登出:{}", response);
		return response;
	}
}
