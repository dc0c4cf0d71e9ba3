/*
 * Maps the demo order table. It combines plain columns with a regex check on code, a unique index
 * on code, a joined department name, an aggregated item count, and relations to items (one-to-many
 * and one-to-one) and to tags (many-to-many). The tests use code, amount and status, and cascade
 * through items, mainItem and tags.
 */
package com.evvavio.example;

import com.evvavio.enums.Check;
import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioAggJoin;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioIndex;
import com.evvavio.util.sql.annotation.EvvavioJoin;
import com.evvavio.util.sql.annotation.EvvavioMany2Many;
import com.evvavio.util.sql.annotation.EvvavioOne2Many;
import com.evvavio.util.sql.annotation.EvvavioOne2One;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 示例模块 demo 的订单：校验列、唯一索引、部门关联、明细一对多、明细数聚合、标签多对多
 */
@Getter
@Setter
@EvvavioTable(name = "demo_order", comment = "订单",
		indexes = @EvvavioIndex(name = "uk_order_code", columns = "code", unique = true, errorMsg = "订单编号已存在"))
public class Order extends BaseBean {

	/**
	 * Only two capital letters followed by digits pass, for example "CA11". "CA-X12" fails because
	 * of the hyphen, and the request gets this msg as its error.
	 */
	@EvvavioColumn(label = "编号", nullable = false, length = 32, check = Check.REGEX, express = "^[A-Z]{2}\\d+$", msg = "编号须为两个大写字母加数字")
	private String code;

	@EvvavioColumn(label = "状态", length = 16)
	private String status;

	@EvvavioColumn(label = "金额")
	private Double amount;

	@EvvavioColumn(label = "部门ID", length = 64)
	private String deptId;

	@EvvavioColumn(label = "下单时间")
	private Date orderTime;

	@EvvavioColumn(label = "生效日期")
	private Date startDate;

	@EvvavioColumn(label = "失效日期")
	private Date endDate;

	@EvvavioJoin(label = "部门名称", bean = Dept.class, column = "name")
	private String deptName;

	/**
	 * Filled by aggregating OrderItem rows, as the label for the item count says.
	 */
	@EvvavioAggJoin(label = "明细数", bean = OrderItem.class)
	private Integer itemCount;

	/**
	 * The tests fill this list only when cascades=items is requested, and the saved rows carry the
	 * order's id in order_id.
	 */
	@EvvavioOne2Many
	private List<OrderItem> items;

	/** 一对一：订单的一行明细（demo_order_item.order_id = id），用于级联删除 */
	@EvvavioOne2One
	private OrderItem mainItem;

	@EvvavioMany2Many
	private List<Tag> tags;
}
