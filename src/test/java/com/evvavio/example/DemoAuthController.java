/*
 * Gives a demo module three endpoints: login by nickname, logout, and the current user. Login
 * looks up a User by the posted nickname and returns it. Logout only returns success. /me returns
 * whatever user @CurrentUser injects.
 */
package com.evvavio.example;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.annotation.auth.AuthLogin;
import com.evvavio.annotation.auth.AuthLogout;
import com.evvavio.annotation.auth.CurrentUser;
import com.evvavio.cms.model.User;
import com.evvavio.exception.AppErrorException;
import com.evvavio.model.web.Response;
import com.evvavio.model.web.ResponseFactory;
import com.evvavio.util.ApplicationContextHelp;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例模块的应用 Controller：没有 @PathHandler(false)，路径前加 /{project}/{version}/{module}
 */
@RestController
public class DemoAuthController {

	/**
	 * 按昵称登录（示例，不校验密码）；登录切面生成 token 并登记到远程平台
	 */
	@AuthLogin
	@PostMapping("/login")
	public Response<User> login(@RequestBody JSONObject body) {
		// Takes the first User whose nickname equals the body's nickname, using the query of the
		// service found for the User class.
		User user = ApplicationContextHelp.getServiceByBeanClass(User.class).getQuery().eq("nickname", body.getString("nickname")).one();
		if (null == user) {
			// With no matching user the request fails with this message, and nothing is returned
			// as a logged-in user.
			throw new AppErrorException("用户不存在");
		}
		return ResponseFactory.makeSuccess(user);
	}

	@AuthLogout
	@PostMapping("/logout")
	public Response<Object> logout() {
		// The method body only returns a success with a null result.
		return ResponseFactory.makeSuccess(null);
	}

	@GetMapping("/me")
	public Response<User> me(@CurrentUser User user) {
		return ResponseFactory.makeSuccess(user);
	}
}
