package com.evvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.config.AppAutoDDLRunner;
import com.evvavio.example.Order;
import com.evvavio.util.ApplicationContextHelp;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 启动：扫描登记实体的 Mapper/Service/Controller，自动建表建索引，再次执行不改变表结构
 */
class StartTest extends ApiTestSupport {

	@Autowired
	private AppAutoDDLRunner ddlRunner;

	@Test
	void scanRegistersBeanWithMapperServiceAndController() {
		assertEquals(Order.class, ApplicationContextHelp.getBeanClassByTableName("demo_order"));
		assertNotNull(ApplicationContextHelp.getServiceByBeanClass(Order.class));
		assertNotNull(ApplicationContextHelp.getBeanController(com.evvavio.controller.BaseController.class, Order.class));
	}

	@Test
	void autoDdlCreatesTablesAndIndexesAndSecondRunChangesNothing() throws Exception {
		List<String> before = schema();
		assertEquals(1, jdbc().queryForList("SHOW INDEX FROM demo_order WHERE Key_name='uk_order_code'").size());
		ddlRunner.run(null);
		assertEquals(before, schema());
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
