/*
 * Declares one mapper interface per demo entity and for User. Each only extends IBaseMapper with
 * its bean type and adds no methods.
 */
package com.evvavio.example;

import com.evvavio.cms.model.User;
import com.evvavio.mapper.IBaseMapper;

/**
 * 示例模块的 Mapper：由启动类按 IBaseMapper 子接口注册
 */
public interface DemoMappers {

	interface DeptMapper extends IBaseMapper<Dept> {
	}

	interface OrderMapper extends IBaseMapper<Order> {
	}

	interface OrderItemMapper extends IBaseMapper<OrderItem> {
	}

	interface TagMapper extends IBaseMapper<Tag> {
	}

	interface OrderTagMappingMapper extends IBaseMapper<OrderTagMapping> {
	}

	interface UserMapper extends IBaseMapper<User> {
	}
}
