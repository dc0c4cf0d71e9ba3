/*
 * Holds one empty REST controller per demo entity and for User. Each gets all of its endpoints by
 * extending BaseController with its bean type and adds nothing of its own.
 */
package com.evvavio.example;

import com.evvavio.cms.model.User;
import com.evvavio.controller.BaseController;

import org.springframework.web.bind.annotation.RestController;

/**
 * 示例模块的实体 Controller（由 ApiController 按 module_bean 找到）
 */
public class DemoControllers {

	@RestController
	public static class DeptController extends BaseController<Dept> {
	}

	@RestController
	public static class OrderController extends BaseController<Order> {
	}

	@RestController
	public static class OrderItemController extends BaseController<OrderItem> {
	}

	@RestController
	public static class TagController extends BaseController<Tag> {
	}

	@RestController
	public static class OrderTagMappingController extends BaseController<OrderTagMapping> {
	}

	@RestController
	public static class UserController extends BaseController<User> {
	}
}
