/*
 * Drives the order, tag and department endpoints over HTTP, then reads the database directly
 * through jdbc() to check what was really stored, changed or removed. Requests go through the
 * post, get and call helpers of ApiTestSupport. Every response is checked by its code field: 0 for
 * success, -1 for a refused request, and -2 when the request was accepted but no data changed.
 * Each order gets a fresh code from code(), built from a per-run prefix and a shared counter, so
 * runs and tests do not collide on the unique code index.
 */
package com.evvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * 写接口与单条读取（ApiController 新增、修改、删除、查询单个），只操作编号以 CA、名称以 CA- 开头的数据
 */
class WriteApiTest extends ApiTestSupport {

	/** 本次运行的编号前缀：CA + 时间戳，编号须为两个大写字母加数字 */
	private static final String RUN = "CA" + System.currentTimeMillis();

	/**
	 * Shared by every test in the class and starts at 10, so the first code() suffix is 11.
	 * Because of this, code() never yields RUN + "0" or RUN + "1", which the last read test relies
	 * on as codes that match nothing.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger(10);

	/**
	 * Yields RUN followed by the next counter value, for example "CA" + millis + "11", then
	 * "...12". All of these match the Order column regex ^[A-Z]{2}\d+$, because RUN is two
	 * capitals followed only by digits.
	 */
	private static String code() {
		return RUN + SEQ.incrementAndGet();
	}

	/**
	 * Holds only code and amount. Any other column a test needs, such as items or tags, is added
	 * with fluentPut.
	 */
	private static JSONObject order(String code, double amount) {
		return new JSONObject().fluentPut("code", code).fluentPut("amount", amount);
	}

	/**
	 * Fails the test, showing the whole response JSON, unless code is 0. Returns the id generated
	 * for the new row, which the other checks use to find it.
	 */
	private String addOrder(String code, double amount) throws Exception {
		JSONObject r = post("/order", order(code, amount));
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		return r.getJSONObject("result").getString("id");
	}

	/**
	 * The table name is concatenated into the SQL, so callers pass only literal table names.
	 * Returns null when no row has that id, which is how the tests assert that a row was deleted.
	 */
	private Map<String, Object> row(String table, String id) {
		List<Map<String, Object>> rows = jdbc().queryForList("SELECT * FROM " + table + " WHERE id = ?", id);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * queryForObject needs exactly one result row. That holds for the COUNT(*) queries used here.
	 */
	private int count(String sql, Object... args) {
		return jdbc().queryForObject(sql, Integer.class, args);
	}

	@Test
	void createSingleAndBatchStoreRowsWithDefaultsAndProjectIdHeader() throws Exception {
		String code = code();
		// Sends projectId "CA-P1" along with the body. The stored project_id must equal it, while
		// project gets "evvavio" even though the body never sent a project.
		JSONObject r = post("/order", order(code, 12.5), "projectId", "CA-P1");
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		String id = r.getJSONObject("result").getString("id");
		assertNotNull(id);
		Map<String, Object> stored = row("demo_order", id);
		assertEquals(code, stored.get("code"));
		assertEquals(12.5, ((Number) stored.get("amount")).doubleValue());
		assertEquals("CA-P1", stored.get("project_id"));
		assertEquals("evvavio", stored.get("project"));
		assertNotNull(stored.get("create_time"));

		String c1 = code(), c2 = code();
		// The batch endpoint answers with one result per element, so two orders give an array of
		// size 2 and two rows with those codes.
		JSONObject batch = post("/orders", Arrays.asList(order(c1, 1), order(c2, 2)));
		assertEquals(0, batch.getIntValue("code"), batch.toJSONString());
		assertEquals(2, batch.getJSONArray("result").size());
		assertEquals(2, count("SELECT COUNT(*) FROM demo_order WHERE code IN (?, ?)", c1, c2));
	}

	@Test
	void createCascadesOneToManyItemsAndManyToManyTags() throws Exception {
		// The tag is created first so that the order body can refer to it by id in its
		// many-to-many list.
		JSONObject tag = post("/tag", new JSONObject().fluentPut("name", "CA-tag-" + RUN));
		String tagId = tag.getJSONObject("result").getString("id");
		JSONObject body = order(code(), 30)
				.fluentPut("items", Arrays.asList(new JSONObject().fluentPut("name", "CA-a").fluentPut("qty", 1),
						new JSONObject().fluentPut("name", "CA-b").fluentPut("qty", 2)))
				.fluentPut("tags", Arrays.asList(new JSONObject().fluentPut("id", tagId)));
		// cascades names both relations, and the test then expects 2 item rows and exactly 1
		// mapping row for this order and tag.
		JSONObject r = post("/order?cascades=items,tags", body);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		String id = r.getJSONObject("result").getString("id");

		assertEquals(2, count("SELECT COUNT(*) FROM demo_order_item WHERE order_id = ?", id));
		assertEquals(1, count("SELECT COUNT(*) FROM demo_order_tag_mapping WHERE order_id = ? AND tag_id = ?", id, tagId));

		// lazys asks the read to fill the items and tags relations, which come back as 2 items and
		// the one tag id created above.
		JSONObject read = get("/order/" + id + "?lazys=items,tags").getJSONObject("result");
		assertEquals(2, read.getJSONArray("items").size());
		assertEquals(tagId, read.getJSONArray("tags").getJSONObject(0).getString("id"));
	}

	@Test
	void createWithPreDeleteReplacesTheRowOfTheSameCode() throws Exception {
		String code = code();
		String first = addOrder(code, 1);
		// preDelete=code removes the earlier row with the same code before inserting. The first id
		// disappears and the stored amount becomes 2, where a plain second insert would hit the
		// unique code index and be refused.
		JSONObject r = post("/order?preDelete=code", order(code, 2));
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertNull(row("demo_order", first));
		assertEquals(2.0, jdbc().queryForObject("SELECT amount FROM demo_order WHERE code = ?", Double.class, code));

		// 批量时 preDelete 字段只能有一个值
		String other = code();
		// The batch holds two different codes under preDelete, so it gets -1. The whole batch
		// takes no effect: the amount for code stays 2.0 and `other` is never inserted.
		JSONObject bad = post("/orders?preDelete=code", Arrays.asList(order(code, 3), order(other, 4)));
		assertEquals(-1, bad.getIntValue("code"));
		assertEquals(2.0, jdbc().queryForObject("SELECT amount FROM demo_order WHERE code = ?", Double.class, code));
		assertEquals(0, count("SELECT COUNT(*) FROM demo_order WHERE code = ?", other));
	}

	@Test
	void createRefusesFailedColumnCheckAndDuplicateCode() throws Exception {
		// The hyphen makes this value fail the column regex. It still uses up one counter value,
		// so later code() calls skip that number.
		String badCode = "CA-X" + SEQ.incrementAndGet();
		JSONObject bad = post("/order", order(badCode, 1));
		assertEquals(-1, bad.getIntValue("code"));
		assertTrue(bad.getString("message").contains("编号须为两个大写字母加数字"), bad.getString("message"));
		assertEquals(0, count("SELECT COUNT(*) FROM demo_order WHERE code = ?", badCode));

		String code = code();
		addOrder(code, 1);
		// A second insert with an existing code breaks the unique index uk_order_code. The message
		// is that index's errorMsg, and only one row with the code remains.
		JSONObject dup = post("/order", order(code, 2));
		assertEquals(-1, dup.getIntValue("code"));
		assertTrue(dup.getString("message").contains("订单编号已存在"), dup.getString("message"));
		assertEquals(1, count("SELECT COUNT(*) FROM demo_order WHERE code = ?", code));
	}

	@Test
	void updateByIdStoresChangeAndReturnsTheRereadRow() throws Exception {
		String code = code();
		String id = addOrder(code, 1);
		// The body id equals the id in the path; the next block shows that a mismatch is refused.
		JSONObject r = call("PUT", "/order/" + id, new JSONObject().fluentPut("id", id).fluentPut("amount", 20).fluentPut("status", "CA-S"));
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		// The result is the row read back after the update, so it still carries code, which this
		// request never sent.
		assertEquals(code, r.getJSONObject("result").getString("code"));
		assertEquals(20.0, r.getJSONObject("result").getDoubleValue("amount"));
		Map<String, Object> stored = row("demo_order", id);
		assertEquals("CA-S", stored.get("status"));
		assertEquals(20.0, ((Number) stored.get("amount")).doubleValue());
		assertNotNull(stored.get("last_modification_time"));

		// 请求体的 id 与地址不符：错误，不修改
		JSONObject mismatch = call("PUT", "/order/" + id, new JSONObject().fluentPut("id", id + "x").fluentPut("amount", 5));
		assertEquals(-1, mismatch.getIntValue("code"));
		// The mismatched request with amount 5 left the stored amount at its earlier value of 20.
		assertEquals(20.0, ((Number) row("demo_order", id).get("amount")).doubleValue());

		// 没有匹配的数据：提示 -2
		String missing = RUN + "missing";
		// RUN + "missing" is never used as an id, so no row matches and the answer is -2 rather
		// than -1.
		JSONObject none = call("PUT", "/order/" + missing, new JSONObject().fluentPut("id", missing).fluentPut("amount", 5));
		assertEquals(-2, none.getIntValue("code"));
	}

	@Test
	void updateNullSetsOnlySentNullColumns() throws Exception {
		String id = addOrder(code(), 7);
		// Gives status a value first so that the two updates below can show whether a null
		// overwrites it.
		call("PUT", "/order/" + id, new JSONObject().fluentPut("id", id).fluentPut("status", "CA-S"));

		// 不带 updateNull：空值不更新
		JSONObject kept = call("PUT", "/order/" + id, "{\"id\":\"" + id + "\",\"status\":null,\"amount\":8}");
		assertEquals(0, kept.getIntValue("code"), kept.toJSONString());
		assertEquals("CA-S", row("demo_order", id).get("status"));

		// With updateNull=true the sent null clears status. Columns that were not sent keep their
		// values: amount stays 8 and code stays non-null.
		JSONObject cleared = call("PUT", "/order/" + id + "?updateNull=true", "{\"id\":\"" + id + "\",\"status\":null}");
		assertEquals(0, cleared.getIntValue("code"), cleared.toJSONString());
		Map<String, Object> stored = row("demo_order", id);
		assertNull(stored.get("status"));
		assertEquals(8.0, ((Number) stored.get("amount")).doubleValue());
		assertNotNull(stored.get("code"));
	}

	@Test
	void batchUpdateByIdsByConditionsAndOneField() throws Exception {
		// prefix is itself a full code, so prefix + "1" and prefix + "2" are two distinct valid
		// codes that both start with it.
		String prefix = code();
		String id1 = addOrder(prefix + "1", 1);
		String id2 = addOrder(prefix + "2", 2);

		JSONObject batch = call("PUT", "/orders", Arrays.asList(new JSONObject().fluentPut("id", id1).fluentPut("amount", 11),
				new JSONObject().fluentPut("id", id2).fluentPut("amount", 22)));
		assertEquals(0, batch.getIntValue("code"), batch.toJSONString());
		assertEquals(2, batch.getJSONArray("result").size());
		assertEquals(11.0, ((Number) row("demo_order", id1).get("amount")).doubleValue());
		assertEquals(22.0, ((Number) row("demo_order", id2).get("amount")).doubleValue());

		// paramkeys lists which query parameters act as conditions. code=startswith:prefix matches
		// both orders, so result is the changed-row count 2.
		JSONObject by = call("PUT", "/orders/by?paramkeys=code&code=startswith:" + prefix, new JSONObject().fluentPut("status", "CA-BY"));
		assertEquals(0, by.getIntValue("code"), by.toJSONString());
		assertEquals(2, by.getIntValue("result"));
		assertEquals(2, count("SELECT COUNT(*) FROM demo_order WHERE code LIKE ? AND status = 'CA-BY'", prefix + "%"));

		// The path names only the status field, so amount 99 in the body is ignored. id1 keeps
		// amount 11 and gets "CA-F", while id2 keeps "CA-BY".
		JSONObject field = call("PUT", "/order/" + id1 + "/status", new JSONObject().fluentPut("status", "CA-F").fluentPut("amount", 99));
		assertEquals(0, field.getIntValue("code"), field.toJSONString());
		Map<String, Object> stored = row("demo_order", id1);
		assertEquals("CA-F", stored.get("status"));
		assertEquals(11.0, ((Number) stored.get("amount")).doubleValue());
		assertEquals("CA-BY", row("demo_order", id2).get("status"));
	}

	@Test
	void deleteByIdByIdListAndByBody() throws Exception {
		String[] ids = new String[5];
		for (int i = 0; i < ids.length; i++) {
			// Amounts are 0 through 4. Only the ids matter for the deletes below.
			ids[i] = addOrder(code(), i);
		}
		assertEquals(0, call("DELETE", "/order/" + ids[0], null).getIntValue("code"));
		assertNull(row("demo_order", ids[0]));

		// Ids are joined by commas in the path, and result is the number of deleted rows, 2.
		JSONObject list = call("DELETE", "/orders/" + ids[1] + "," + ids[2], null);
		assertEquals(0, list.getIntValue("code"), list.toJSONString());
		assertEquals(2, list.getIntValue("result"));
		JSONObject body = call("DELETE", "/orders", Arrays.asList(ids[3], ids[4]));
		assertEquals(0, body.getIntValue("code"), body.toJSONString());
		// The cast passes the array as the varargs themselves, one value per placeholder, rather
		// than as a single argument.
		assertEquals(0, count("SELECT COUNT(*) FROM demo_order WHERE id IN (?, ?, ?, ?, ?)", (Object[]) ids));

		// 已删除：没有数据变化，提示 -2
		assertEquals(-2, call("DELETE", "/order/" + ids[0], null).getIntValue("code"));
	}

	@Test
	void deleteWithCascadesRemovesChildren() throws Exception {
		// body is reused for the second order below, so it still holds its one item.
		JSONObject body = order(code(), 5).fluentPut("items", Arrays.asList(new JSONObject().fluentPut("name", "CA-c").fluentPut("qty", 1)));
		String id = post("/order?cascades=items", body).getJSONObject("result").getString("id");
		assertEquals(1, count("SELECT COUNT(*) FROM demo_order_item WHERE order_id = ?", id));

		// cascades=items deletes the order's item rows together with the order.
		JSONObject r = call("DELETE", "/order/" + id + "?cascades=items", null);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertNull(row("demo_order", id));
		assertEquals(0, count("SELECT COUNT(*) FROM demo_order_item WHERE order_id = ?", id));

		// 一对一关系同样级联删除
		id = post("/order?cascades=items", body.fluentPut("code", code())).getJSONObject("result").getString("id");
		// Cascading through the one-to-one mainItem also removes the item row linked by order_id.
		r = call("DELETE", "/order/" + id + "?cascades=mainItem", null);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(0, count("SELECT COUNT(*) FROM demo_order_item WHERE order_id = ?", id));
	}

	@Test
	void deleteTreeNodeWithChildrenNeedsDelChildren() throws Exception {
		String root = post("/dept", new JSONObject().fluentPut("name", "CA-root-" + RUN)).getJSONObject("result").getString("id");
		JSONObject child = post("/dept", new JSONObject().fluentPut("name", "CA-child-" + RUN).fluentPut("pid", root));
		assertEquals(0, child.getIntValue("code"), child.toJSONString());
		String childId = child.getJSONObject("result").getString("id");
		// A node created with pid pointing at the root is stored with level 1.
		assertEquals(1, ((Number) row("demo_dept", childId).get("level")).intValue());

		// A node that still has children is refused with -1, and both the root and the child
		// remain.
		JSONObject refused = call("DELETE", "/dept/" + root, null);
		assertEquals(-1, refused.getIntValue("code"));
		assertNotNull(row("demo_dept", root));
		assertNotNull(row("demo_dept", childId));

		// delChildren=true removes the node and its child together.
		JSONObject r = call("DELETE", "/dept/" + root + "?delChildren=true", null);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertNull(row("demo_dept", root));
		assertNull(row("demo_dept", childId));
	}

	@Test
	void readOneByIdFirstMatchEqAndIn() throws Exception {
		String c1 = code(), c2 = code();
		String id1 = addOrder(c1, 41);
		String id2 = addOrder(c2, 42);

		JSONObject byId = get("/order/" + id1);
		assertEquals(0, byId.getIntValue("code"), byId.toJSONString());
		assertEquals(c1, byId.getJSONObject("result").getString("code"));

		// in: matches both codes, and ge:42 keeps only the order with amount 42, so the single
		// result is id2 and not id1 (amount 41).
		JSONObject first = get("/order?paramkeys=code,amount&code=in:" + c1 + "," + c2 + "&amount=ge:42");
		assertEquals(id2, first.getJSONObject("result").getString("id"), first.toJSONString());

		// The path gives the operator, column and value: an eq on code.
		assertEquals(id2, get("/order/eq/code/" + c2).getJSONObject("result").getString("id"));

		// Both codes match. Sorting by amount descending puts 42 first, so the single row returned
		// is id2.
		JSONObject in = get("/order/in/code/" + c1 + "," + c2 + "?sortby=amount_desc");
		assertEquals(id2, in.getJSONObject("result").getString("id"), in.toJSONString());
		// code() never produces these two codes (see SEQ), so nothing matches and result is null.
		assertNull(get("/order/in/code/" + RUN + "0," + RUN + "1").get("result"));
	}
}
