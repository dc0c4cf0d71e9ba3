/*
 * Checks startup wiring. A table name resolves to its registered bean, which then has a service
 * and a controller. Running the auto-DDL again leaves the table definitions unchanged and hands
 * back its connections. Column lookup ignores a same-named table in another schema, and /labels
 * exposes field labels.
 */
package com.evvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.config.AppAutoDDLRunner;
import com.evvavio.example.DemoMappers.OrderMapper;
import com.evvavio.example.Order;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.mybatis.mysql.Column;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 启动：扫描登记实体的 Mapper/Service/Controller，自动建表建索引，再次执行不改变表结构
 */
class StartTest extends ApiTestSupport {

	@Autowired
	private AppAutoDDLRunner ddlRunner;

	@Autowired
	private OrderMapper orderMapper;

	@Test
	void scanRegistersBeanWithMapperServiceAndController() {
		assertEquals(Order.class, ApplicationContextHelp.getBeanClassByTableName("demo_order"));
		assertNotNull(ApplicationContextHelp.getServiceByBeanClass(Order.class));
		assertNotNull(ApplicationContextHelp.getBeanController(com.evvavio.controller.BaseController.class, Order.class));
	}

	@Test
	void autoDdlCreatesTablesAndIndexesAndSecondRunChangesNothing() throws Exception {
		// The snapshot is the full SHOW CREATE TABLE text of each demo table, so any column, index
		// or option change made by the second run breaks equality.
		List<String> before = schema();
		assertEquals(1, jdbc().queryForList("SHOW INDEX FROM demo_order WHERE Key_name='uk_order_code'").size());
		// This runs the startup runner a second time on tables that already exist, passing null as
		// its arguments.
		ddlRunner.run(null);
		assertEquals(before, schema());
		// 检查字段后连接已归还
		assertEquals(0, ((HikariDataSource) dataSource).getHikariPoolMXBean().getActiveConnections());
	}

	@Test
	void tableColumnsComeFromTheCurrentSchemaOnly() {
		// 另一个库 test_other 中的同名表（.ci/run 建库并授权）
		jdbc().execute("CREATE TABLE IF NOT EXISTS test_other.demo_order (other_only INT)");
		// other_only exists only in test_other.demo_order, so its absence shows the lookup is
		// limited to the current schema.
		List<String> names = orderMapper.getColumn("demo_order").stream().map(Column::getColumnName).collect(Collectors.toList());
		assertTrue(names.contains("code"));
		assertFalse(names.contains("other_only"));
	}

	private List<String> schema() {
		List<String> list = new ArrayList<>();
		for (String t : new String[] { "demo_order", "demo_order_item", "demo_dept", "demo_tag", "demo_order_tag_mapping" }) {
			list.add(jdbc().queryForMap("SHOW CREATE TABLE " + t).get("Create Table").toString());
		}
		return list;
	}

	@Test
	void labelsDescribeTheModuleBeans() throws Exception {
		JSONObject labels = get("/labels").getJSONObject("result");
		assertEquals("编号", labels.getJSONObject("Order").getJSONObject("code").getString("label"));
	}
}
