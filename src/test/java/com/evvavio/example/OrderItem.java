/*
 * Maps the order item table: the id of its order, a name and a quantity.
 */
package com.evvavio.example;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioTable;

import lombok.Getter;
import lombok.Setter;

/**
 * 示例模块 demo 的订单明细
 */
@Getter
@Setter
@EvvavioTable(name = "demo_order_item", comment = "订单明细")
public class OrderItem extends BaseBean {

	/**
	 * The tests find an order's items through this column, counting demo_order_item rows by
	 * order_id.
	 */
	@EvvavioColumn(label = "订单ID", length = 64)
	private String orderId;

	@EvvavioColumn(label = "品名")
	private String name;

	@EvvavioColumn(label = "数量")
	private Integer qty;
}
