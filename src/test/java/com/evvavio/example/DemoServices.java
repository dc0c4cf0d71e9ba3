/*
 * Declares one Spring service per demo entity and for User. Each only extends BaseService with its
 * bean type, so all service behavior is inherited.
 */
package com.evvavio.example;

import com.evvavio.cms.model.User;
import com.evvavio.service.BaseService;

import org.springframework.stereotype.Service;

/**
 * 示例模块的 Service
 */
public class DemoServices {

	@Service
	public static class DeptService extends BaseService<Dept> {
	}

	@Service
	public static class OrderService extends BaseService<Order> {
	}

	@Service
	public static class OrderItemService extends BaseService<OrderItem> {
	}

	@Service
	public static class TagService extends BaseService<Tag> {
	}

	@Service
	public static class OrderTagMappingService extends BaseService<OrderTagMapping> {
	}

	@Service
	public static class UserService extends BaseService<User> {
	}
}
