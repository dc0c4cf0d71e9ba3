/*
 * Maps the order-tag link table. Each row pairs one order id with one tag id and can also hold a
 * department id.
 */
package com.evvavio.example;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioTable;

import lombok.Getter;
import lombok.Setter;

/**
 * 示例模块 demo 的订单-标签多对多关系（可再按部门区分）
 */
@Getter
@Setter
@EvvavioTable(name = "demo_order_tag_mapping", comment = "订单标签")
public class OrderTagMapping extends BaseBean {

	/**
	 * Filled when an order is saved with cascades=tags, as the mapping count in the tests shows.
	 */
	@EvvavioColumn(label = "订单ID", length = 64)
	private String orderId;

	@EvvavioColumn(label = "标签ID", length = 64)
	private String tagId;

	@EvvavioColumn(label = "部门ID", length = 64)
	private String deptId;
}
