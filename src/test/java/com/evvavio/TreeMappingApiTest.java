/*
 * Runs the department tree endpoints, the order–tag many-to-many mapping endpoints (including the
 * tag-plus-department three-way form) and the user salt/AES initialiser against a running server.
 * Each test builds its own data through Depts, order() and tag(), with names made unique by
 * uniq(), so tests neither share rows nor see earlier runs. Results are checked through the API
 * responses and also straight from the tables with jdbc. Tree helpers strip the run prefix so that
 * node names compare as A, B, C and D.
 */
package com.evvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/**
 * 树、多对多关系与用户盐值/AES 初始化：数据前缀 TC / TC-
 */
class TreeMappingApiTest extends ApiTestSupport {

	/**
	 * The seed is the last nine digits of the start time times 1000. For example, a time ending in
	 * 000123456 gives 123456000, so the first uniq() is 123456001.
	 */
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 1000);

	private static String uniq() {
		// The atomic increment keeps values unique within this JVM even if tests run in parallel.
		return String.valueOf(SEQ.incrementAndGet());
	}

	// ------------------------------------------------------------ tree

	/** 一棵 A > C > D 的树和另一个根 B，名称前缀每次运行不同 */
	private final class Depts {
		/**
		 * Field initializers run in declaration order: prefix exists before any post, and a and c
		 * exist before their children name them as pid.
		 */
		final String prefix = "TC-" + uniq() + "-";
		final String a = dept("A", null);
		final String b = dept("B", null);
		final String c = dept("C", a);
		final String d = dept("D", c);

		/**
		 * The constructor is empty because the work happens in the initializers. It declares
		 * Exception because those initializers call dept, which throws a checked exception.
		 */
		Depts() throws Exception {
		}

		/**
		 * A null pid creates a root.
		 */
		String dept(String name, String pid) throws Exception {
			JSONObject body = new JSONObject();
			body.put("name", prefix + name);
			body.put("pid", pid);
			JSONObject r = post("/dept", body);
			assertEquals(0, r.getIntValue("code"), r.toJSONString());
			return r.getJSONObject("result").getString("id");
		}

		String mine() {
			return "paramkeys=name&name=startswith:" + prefix;
		}
	}

	/**
	 * Reads the stored tree columns directly, so assertions see what the server computed, not what
	 * it returned.
	 */
	private Map<String, Object> deptRow(String id) {
		return jdbc().queryForMap("SELECT pid, level, parent_ids, parent_names FROM demo_dept WHERE id=?", id);
	}

	private static List<String> names(JSONArray nodes) {
		List<String> list = new ArrayList<>();
		if (null != nodes) {
			for (int i = 0; i < nodes.size(); i++) {
				// The regex removes the "TC-<digits>-" prefix. A null array, such as a leaf's
				// missing children, gives an empty list.
				list.add(nodes.getJSONObject(i).getString("name").replaceAll("^TC-\\d+-", ""));
			}
		}
		return list;
	}

	@Test
	void addUnderParentFillsTreeFieldsAndMoveRecalculatesDescendants() throws Exception {
		Depts t = new Depts();
		String p = t.prefix;
		Map<String, Object> d = deptRow(t.d);
		// Levels count from 0 at the root: A is 0, C is 1, D is 2.
		assertEquals(2, ((Number) d.get("level")).intValue());
		// parent_ids runs from the root down and ends with the node's own id; a root's parent_ids
		// is just its own id.
		assertEquals(t.a + "," + t.c + "," + t.d, d.get("parent_ids"));
		assertEquals(p + "A," + p + "C," + p + "D", d.get("parent_names"));
		assertEquals(0, ((Number) deptRow(t.a).get("level")).intValue());
		assertEquals(t.a, deptRow(t.a).get("parent_ids"));

		// C (with its child D) moves from A to B
		JSONObject move = new JSONObject();
		move.put("id", t.c);
		move.put("pid", t.b);
		// Only C is sent, yet D's columns must change as well, because D's path passes through C.
		JSONObject r = call("PUT", "/dept/" + t.c, move);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		// The response already carries C's recomputed path, B then C.
		assertEquals(t.b + "," + t.c, r.getJSONObject("result").getString("parentIds"));
		Map<String, Object> c = deptRow(t.c);
		assertEquals(t.b, c.get("pid"));
		assertEquals(1, ((Number) c.get("level")).intValue());
		assertEquals(p + "B," + p + "C", c.get("parent_names"));
		d = deptRow(t.d);
		assertEquals(t.c, d.get("pid"));
		// D keeps C as pid, but its level and both paths are rebuilt from C's new position under
		// B.
		assertEquals(2, ((Number) d.get("level")).intValue());
		assertEquals(t.b + "," + t.c + "," + t.d, d.get("parent_ids"));
		assertEquals(p + "B," + p + "C," + p + "D", d.get("parent_names"));

		// C becomes a root: pid cleared, level 0, paths start at C
		move.put("pid", "");
		// An empty pid is sent, not a missing one, so the PUT clears the parent.
		r = call("PUT", "/dept/" + t.c, move);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(0, ((Number) deptRow(t.c).get("level")).intValue());
		assertEquals(t.c + "," + t.d, deptRow(t.d).get("parent_ids"));
		// D moves up one level because C is now a root.
		assertEquals(1, ((Number) deptRow(t.d).get("level")).intValue());
	}

	@Test
	void treeOfFilteredListAndDescendantsAndDirectChildren() throws Exception {
		Depts t = new Depts();
		// The tree is built only from the rows matching this test's name prefix.
		JSONObject r = get("/depts/tree?" + t.mine() + "&showIds=true");
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		JSONArray roots = r.getJSONArray("result");
		assertEquals(new TreeSet<>(Arrays.asList("A", "B")), new TreeSet<>(names(roots)));
		JSONObject a = roots.getJSONObject(names(roots).indexOf("A"));
		JSONArray underA = a.getJSONArray("children");
		assertEquals(List.of("C"), names(underA));
		assertEquals(List.of("D"), names(underA.getJSONObject(0).getJSONArray("children")));
		// A leaf has no children key at all, not an empty array.
		assertNull(roots.getJSONObject(names(roots).indexOf("B")).get("children"));

		// every descendant of A (A itself included), as a tree
		r = get("/depts/tree/childrens/" + t.a);
		// There is a single root (A) in result, while total counts all three nodes A, C and D.
		assertEquals(1, r.getJSONArray("result").size());
		assertEquals(3, r.getIntValue("total"));
		assertEquals(List.of("D"), names(r.getJSONArray("result").getJSONObject(0).getJSONArray("children")
				.getJSONObject(0).getJSONArray("children")));

		// only the next level under A
		r = get("/depts/tree/children/" + t.a);
		assertEquals(List.of("C"), names(r.getJSONArray("result")));
		assertEquals(1, r.getIntValue("total"));
		// D is a leaf, so the children route returns no result.
		assertNull(get("/depts/tree/children/" + t.d).get("result"));

		// a filter that excludes the node: nothing
		assertNull(get("/depts/tree/childrens/" + t.a + "?paramkeys=name&name=" + t.prefix + "B").get("result"));

		// a bean that is no TreeBean is refused
		r = get("/orders/tree");
		assertEquals(-1, r.getIntValue("code"), r.toJSONString());
	}

	@Test
	void ancestorsOfOneNodeOfFilteredNodesAndDirectParent() throws Exception {
		Depts t = new Depts();
		// the chain A > C > D, as a tree
		JSONObject r = get("/depts/tree/parents/" + t.d);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		// The chain holds three nodes, and A is its only root.
		assertEquals(3, r.getIntValue("total"));
		JSONArray roots = r.getJSONArray("result");
		assertEquals(List.of("A"), names(roots));
		assertEquals(List.of("C"), names(roots.getJSONObject(0).getJSONArray("children")));

		// the direct parent row
		r = get("/dept/tree/parent/" + t.d);
		assertEquals(t.c, r.getJSONObject("result").getString("id"));
		// A root has no parent row.
		assertNull(get("/dept/tree/parent/" + t.a).get("result"));

		// ancestors of every filtered node (D and B): A > C > D plus B
		r = get("/depts/tree/parents?paramkeys=name&name=in:" + t.prefix + "D," + t.prefix + "B");
		// The ancestors of D and B together are A, C, D and B, four nodes, with A and B as the two
		// roots.
		assertEquals(4, r.getIntValue("total"));
		assertEquals(new TreeSet<>(Arrays.asList("A", "B")), new TreeSet<>(names(r.getJSONArray("result"))));
	}

	// ------------------------------------------------------------ mapping

	private String order() throws Exception {
		JSONObject body = new JSONObject();
		// Only a code is set; uniq() keeps it distinct from other orders.
		body.put("code", "TC" + uniq());
		JSONObject r = post("/order", body);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		return r.getJSONObject("result").getString("id");
	}

	private String tag() throws Exception {
		JSONObject body = new JSONObject();
		body.put("name", "TC-" + uniq());
		JSONObject r = post("/tag", body);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		return r.getJSONObject("result").getString("id");
	}

	private List<String> tagIdsOf(String orderId) {
		// Sorted by tag_id so single-row comparisons do not depend on the order in which the table
		// returns rows.
		return jdbc().queryForList("SELECT tag_id FROM demo_order_tag_mapping WHERE order_id=? ORDER BY tag_id", String.class, orderId);
	}

	/**
	 * A TreeSet makes the comparison ignore row order; null rows give an empty set.
	 */
	private static TreeSet<String> ids(JSONArray rows) {
		TreeSet<String> set = new TreeSet<>();
		if (null != rows) {
			for (int i = 0; i < rows.size(); i++) {
				set.add(rows.getJSONObject(i).getString("id"));
			}
		}
		return set;
	}

	@Test
	void addReadUpdateAndDeleteOneMappingRow() throws Exception {
		String o = order(), t1 = tag(), t2 = tag();
		JSONObject body = new JSONObject();
		body.put("orderId", o);
		body.put("tagId", t1);
		JSONObject r = post("/order/mapping/tag", body);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		String mappingId = r.getJSONObject("result").getString("id");
		assertNotNull(mappingId);
		assertEquals(List.of(t1), tagIdsOf(o));

		// read it by the two ids, in either bean/foreign order
		r = get("/order/mapping/tag/" + o + "/" + t1);
		assertEquals(mappingId, r.getJSONObject("result").getString("id"));
		assertEquals(mappingId, get("/tag/mapping/order/" + t1 + "/" + o).getJSONObject("result").getString("id"));

		// point it at another tag
		JSONObject change = new JSONObject();
		change.put("id", mappingId);
		change.put("tagId", t2);
		// The body sets only the new tagId. The order_id check below shows the update leaves the
		// other column alone.
		r = call("PUT", "/order/mapping/tag/" + mappingId, change);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(List.of(t2), tagIdsOf(o));
		assertEquals(o, jdbc().queryForObject("SELECT order_id FROM demo_order_tag_mapping WHERE id=?", String.class, mappingId));

		// delete by the two ids
		r = call("DELETE", "/order/mapping/tag/" + o + "/" + t2, null);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(List.of(), tagIdsOf(o));

		// delete by the bean id: the (first) row of this order; none left is an error
		body.put("tagId", t2);
		// The body still holds orderId o, so this re-creates a row for o and t2.
		post("/order/mapping/tag", body);
		r = call("DELETE", "/order/mapping/tag/" + o, null);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(List.of(), tagIdsOf(o));
		r = call("DELETE", "/order/mapping/tag/" + o, null);
		// With no row left for the order, the delete answers code -1.
		assertEquals(-1, r.getIntValue("code"), r.toJSONString());
	}

	@Test
	void putIdsMakesTheMappedSetEqualAndListsFollowIt() throws Exception {
		String o1 = order(), o2 = order(), t1 = tag(), t2 = tag(), t3 = tag();
		JSONObject r = call("PUT", "/tags/mapping/order/" + o1, List.of(t1, t2));
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(new TreeSet<>(List.of(t1, t2)), new TreeSet<>(tagIdsOf(o1)));

		// t1 is extra (deleted), t3 is missing (added), t2 stays as it was
		String t2Row = jdbc().queryForObject("SELECT id FROM demo_order_tag_mapping WHERE order_id=? AND tag_id=?", String.class, o1, t2);
		call("PUT", "/tags/mapping/order/" + o1, List.of(t2, t3));
		assertEquals(new TreeSet<>(List.of(t2, t3)), new TreeSet<>(tagIdsOf(o1)));
		assertEquals(t2Row, jdbc().queryForObject("SELECT id FROM demo_order_tag_mapping WHERE order_id=? AND tag_id=?", String.class, o1, t2));
		// o2 is linked to t1 so the multi-order lookup below has to merge two orders.
		call("PUT", "/tags/mapping/order/" + o2, List.of(t1));

		// the tag rows linked to one order, and to several orders
		r = get("/tags/mapping/order/" + o1);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(new TreeSet<>(List.of(t2, t3)), ids(r.getJSONArray("result")));
		assertEquals(2, r.getIntValue("total"));
		// The tags of o1 (t2, t3) and of o2 (t1) come back as one union.
		r = get("/tags/mapping/order/ids?ids=" + o1 + "," + o2);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(new TreeSet<>(List.of(t1, t2, t3)), ids(r.getJSONArray("result")));
		// the other direction: the orders of a tag, with a filter applied to them
		r = get("/orders/mapping/tag/" + t2 + "?paramkeys=id&id=" + o1);
		assertEquals(new TreeSet<>(List.of(o1)), ids(r.getJSONArray("result")));

		// an empty body removes all; the lists are then empty
		call("PUT", "/tags/mapping/order/" + o1, List.of());
		assertEquals(List.of(), tagIdsOf(o1));
		r = get("/tags/mapping/order/" + o1);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		// With no linked rows, result is null, not an empty array.
		assertNull(r.get("result"));
	}

	@Test
	void putIdsForTagAndDeptMakesTheMappedSetEqualAndListsIt() throws Exception {
		// A whole Depts tree is built, but only its root A is used as the department.
		String o1 = order(), o2 = order(), t = tag(), d = new Depts().a;
		String path = "/orders/mapping/tag/" + t + "/dept/" + d;
		JSONObject r = call("PUT", path, List.of(o1, o2));
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		r = get(path);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(new TreeSet<>(List.of(o1, o2)), ids(r.getJSONArray("result")));

		// o2 is extra: its row for this tag and department is deleted
		r = call("PUT", path, List.of(o1));
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(new TreeSet<>(List.of(o1)), ids(get(path).getJSONArray("result")));
		// tagIdsOf reads demo_order_tag_mapping, so o2 having no rows there shows that the removal
		// reached that table.
		assertEquals(List.of(), tagIdsOf(o2));
	}

	@Test
	void mappingWithoutMappingTableIsAnApiError() throws Exception {
		String o = order();
		// there is no demo_order_item_mapping / demo_item_order_mapping: every variant answers "没有API"
		List<JSONObject> answers = List.of(
				post("/order/mapping/item", new JSONObject()),
				get("/order/mapping/item/" + o + "/x"),
				get("/items/mapping/order/" + o),
				get("/items/mapping/order/ids?ids=" + o),
				call("PUT", "/items/mapping/order/" + o, List.of("x")),
				// the three-way variants find no mapping table for either foreign name
				get("/items/mapping/order/" + o + "/file/x"),
				call("PUT", "/items/mapping/order/" + o + "/file/x", List.of("x")));
		// Each of the seven calls must fail with code -1 and the same message text.
		for (JSONObject r : answers) {
			assertEquals(-1, r.getIntValue("code"), r.toJSONString());
			assertTrue(r.getString("message").contains("没有API"), r.toJSONString());
		}
	}

	// ------------------------------------------------------------ cms user AES

	private JSONObject postUser(JSONObject body) throws Exception {
		// The user endpoint lives under another base path, so the full URL is given instead of a
		// relative path.
		return call("POST", "http://127.0.0.1:" + port + "/evvavio/v1/cms/user", body);
	}

	@Test
	void initAesFillsMissingSaltAndAesKeyOnly() throws Exception {
		JSONObject plain = new JSONObject();
		plain.put("nickname", "TC-" + uniq());
		JSONObject r = postUser(plain);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		String plainId = r.getJSONObject("result").getString("id");
		JSONObject salted = new JSONObject();
		salted.put("nickname", "TC-" + uniq());
		// The preset salt lets the test check that existing values are kept.
		salted.put("salt", "tcsalt");
		r = postUser(salted);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		String saltedId = r.getJSONObject("result").getString("id");

		// The initialiser returns in result a count of the values it filled in.
		r = call("GET", "http://127.0.0.1:" + port + "/evvavio/v1/cms/user/initAES", null);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		// at least: salt and key of the first user, key of the second
		assertTrue(r.getIntValue("result") >= 3, r.toJSONString());

		Map<String, Object> p = jdbc().queryForMap("SELECT salt, aes_key FROM cms_user WHERE id=?", plainId);
		Map<String, Object> s = jdbc().queryForMap("SELECT salt, aes_key FROM cms_user WHERE id=?", saltedId);
		// A generated salt is 16 lowercase hex characters and a generated key is 32.
		assertTrue(String.valueOf(p.get("salt")).matches("[0-9a-f]{16}"), p.toString());
		assertTrue(String.valueOf(p.get("aes_key")).matches("[0-9a-f]{32}"), p.toString());
		assertEquals("tcsalt", s.get("salt"));
		assertNotNull(s.get("aes_key"));
		// Each user gets its own key.
		assertNotEquals(p.get("aes_key"), s.get("aes_key"));

		// a second run leaves the stored values alone
		call("GET", "http://127.0.0.1:" + port + "/evvavio/v1/cms/user/initAES", null);
		// The whole row is compared, so a second run must change neither salt nor key.
		assertEquals(p, jdbc().queryForMap("SELECT salt, aes_key FROM cms_user WHERE id=?", plainId));
	}
}
