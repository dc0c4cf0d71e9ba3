/*
 * Runs the list-query HTTP API end to end against three orders that are created once for the whole
 * class, and checks the results. It covers condition syntax, date ranges, must/should grouping,
 * sorting and paging, column shaping, the eq/in/foreign-key routes, joined and aggregated columns,
 * grouping, projections and the Excel export. The PER_CLASS lifecycle lets the non-static
 * createOrders run once and store deptId, id1 and id2 in instance fields that every test then
 * reads. The helpers ok, list, values and codes wrap the inherited get/post calls: they assert
 * code 0 and reduce the rows to ordered lists or code sets.
 */
package com.evvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.example.DemoServices.TagService;
import com.evvavio.util.ThreadLocalUserUtil;
import com.evvavio.util.mybatis.xml.MybatisXmlUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 列表查询（条件语法、排序分页、选列、关联、分组）、投影与列表 Excel 导出。
 * 只用本次运行建的三张订单：编号 LB+时间戳+1..3，部门、明细名以 LB- 开头；每个查询都按编号前缀过滤。
 * <pre>
 * o1: new,  10,   部门 D, 下单 2024-01-10 10:00, 有效期 01-01..01-31, 明细 LB-a(1), LB-b(2)
 * o2: paid, 25.5, 无部门, 下单 2024-02-10 10:00, 有效期 02-01..02-28
 * o3: paid, 40,   部门 D, 无日期
 * </pre>
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QueryApiTest extends ApiTestSupport {

	/**
	 * The millisecond timestamp makes the prefix differ between runs, so a startswith filter on
	 * RUN selects only the orders made by this run, even though earlier data stays in the tables.
	 */
	private static final String RUN = "LB" + System.currentTimeMillis();
	/**
	 * Each code is RUN plus one digit, so C1 < C2 < C3 as strings; the code_asc assertions and the
	 * Excel row order rely on that.
	 */
	private static final String C1 = RUN + "1", C2 = RUN + "2", C3 = RUN + "3";
	/** 只取本次的订单 */
	private static final String MINE = "paramkeys=code&code=startswith:" + RUN;

	/**
	 * The department name carries RUN too, so the deptName filter and the dept dict lookup by name
	 * match only this run's department.
	 */
	private final String deptName = "LB-Sales-" + RUN;
	/**
	 * These fields are filled by createOrders; the id of o3 is not kept because no test looks it
	 * up.
	 */
	private String deptId, id1, id2;

	@Autowired
	private TagService tagService;

	@BeforeAll
	void createOrders() throws Exception {
		// The department is created first because o1 and o3 need its id as deptId.
		deptId = ok(post("/dept", new JSONObject().fluentPut("name", deptName))).getJSONObject("result").getString("id");
		// The cascades=items parameter makes the same post save the nested items. o1 is the only
		// order with items, which the itemCount, lazys and foreign-key tests depend on.
		id1 = addOrder("/order?cascades=items", order(C1, "new", 10).fluentPut("deptId", deptId)
				.fluentPut("orderTime", "2024-01-10 10:00:00").fluentPut("startDate", "2024-01-01").fluentPut("endDate", "2024-01-31")
				.fluentPut("items", Arrays.asList(new JSONObject().fluentPut("name", "LB-a").fluentPut("qty", 1),
						new JSONObject().fluentPut("name", "LB-b").fluentPut("qty", 2))));
		// o2 is given no deptId, so it is the single match for deptId=null and the row whose
		// joined deptName is null.
		id2 = addOrder("/order", order(C2, "paid", 25.5)
				.fluentPut("orderTime", "2024-02-10 10:00:00").fluentPut("startDate", "2024-02-01").fluentPut("endDate", "2024-02-28"));
		// o3 has no dates, so it falls outside every frame and period filter.
		addOrder("/order", order(C3, "paid", 40).fluentPut("deptId", deptId));
	}

	private static JSONObject order(String code, String status, double amount) {
		return new JSONObject().fluentPut("code", code).fluentPut("status", status).fluentPut("amount", amount);
	}

	private String addOrder(String path, JSONObject body) throws Exception {
		return ok(post(path, body)).getJSONObject("result").getString("id");
	}

	/**
	 * Takes the whole response as the failure message so a non-zero code shows the server's
	 * answer. It returns the same object so callers can chain getJSONObject or getJSONArray.
	 */
	private static JSONObject ok(JSONObject r) {
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		return r;
	}

	/** GET 列表并断言成功；没有命中时 result 为 null，按空表返回 */
	private JSONArray list(String pathAndQuery) throws Exception {
		JSONArray rows = ok(get(pathAndQuery)).getJSONArray("result");
		return null == rows ? new JSONArray() : rows;
	}

	/**
	 * Keeps row order and adds null for a missing key. getString turns numbers into text, which is
	 * why counts are compared as "2" and "0".
	 */
	private static List<String> values(JSONArray rows, String key) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			result.add(rows.getJSONObject(i).getString(key));
		}
		return result;
	}

	/** 结果中的编号（不计顺序） */
	private HashSet<String> codes(String pathAndQuery) throws Exception {
		// Order and duplicates are dropped, so filter tests compare membership only.
		return new HashSet<>(values(list(pathAndQuery), "code"));
	}

	private static HashSet<String> set(String... v) {
		return new HashSet<>(Arrays.asList(v));
	}

	@Test
	void paramkeysOperatorsAndSearchbyFilterTheList() throws Exception {
		assertEquals(set(C1, C2, C3), codes("/orders?" + MINE));
		// ge is inclusive: 25.5 (o2) and 40 (o3) pass, 10 (o1) does not.
		assertEquals(set(C2, C3), codes("/orders?paramkeys=code,amount&code=startswith:" + RUN + "&amount=ge:25.5"));
		// in narrows the rows to o1 and o3; like:ai then matches "paid" but not "new", which
		// leaves o3.
		assertEquals(set(C3), codes("/orders?paramkeys=code,status&code=in:" + C1 + "," + C3 + "&status=like:ai"));
		// between includes its lower end here: 10 and 25.5 pass, 40 does not.
		assertEquals(set(C1, C2), codes("/orders?paramkeys=code,amount&code=startswith:" + RUN + "&amount=between:10,30"));
		// null and notnull test whether deptId is absent; only o2 was saved without one.
		assertEquals(set(C2), codes("/orders?paramkeys=code,deptId&code=startswith:" + RUN + "&deptId=null"));
		assertEquals(set(C1, C3), codes("/orders?paramkeys=code,deptId&code=startswith:" + RUN + "&deptId=notnull"));
		// searchby: 任一字段包含关键字（与 paramkeys 组 AND）
		assertEquals(set(C2, C3), codes("/orders?" + MINE + "&searchby=status,deptId&keywords=ai"));
		// "ew" occurs only in o1's status "new"; the codes are LB plus digits, so the code field
		// never contains it.
		assertEquals(set(C1), codes("/orders?" + MINE + "&searchby=status,code&keywords=ew"));
	}

	@Test
	void frameAndPeriodFilterOnDates() throws Exception {
		// frame: 日期字段从起始日 00:00 到截止日当天结束
		assertEquals(set(C1), codes("/orders?" + MINE + "&frame=orderTime,2024-01-01,2024-01-10"));
		// The end date 2024-02-10 still takes o2's 10:00 order time because the frame runs to the
		// end of that day.
		assertEquals(set(C1, C2), codes("/orders?" + MINE + "&frame=orderTime,2024-01-01,2024-02-10"));
		// period: beginField <= value <= endField
		assertEquals(set(C2), codes("/orders?" + MINE + "&period=startDate,endDate,2024-02-15"));
		// 2024-03-15 is after every endDate, so no row matches.
		assertEquals(set(), codes("/orders?" + MINE + "&period=startDate,endDate,2024-03-15"));
		// A frame naming an unknown field is answered with code -1 instead of being ignored.
		JSONObject unknown = get("/orders?" + MINE + "&frame=noSuchField,2024-01-01,2024-01-10");
		assertEquals(-1, unknown.getIntValue("code"), unknown.toJSONString());
	}

	@Test
	void mustkeysAreAndedAndShouldkeysAreOred() throws Exception {
		// With mustkeys both conditions must hold: paid and amount > 30 leaves o3 only.
		assertEquals(set(C3), codes("/orders?" + MINE + "&mustkeys=status,amount&status=paid&amount=gt:30"));
		// With shouldkeys either condition is enough: status new gives o1 and amount > 30 gives
		// o3.
		assertEquals(set(C1, C3), codes("/orders?" + MINE + "&shouldkeys=status,amount&status=new&amount=gt:30"));
	}

	@Test
	void sortbyPagingAndTotal() throws Exception {
		// Amounts in descending order are 40, 25.5, 10, which gives C3, C2, C1.
		assertEquals(Arrays.asList(C3, C2, C1), values(list("/orders?" + MINE + "&sortby=amount_desc"), "code"));
		// Pages count from zero: ascending by amount, page 0 is [C1, C2] and page 1 is [C3]. total
		// still counts all 3 matches, not the page size.
		JSONObject page = ok(get("/orders?" + MINE + "&sortby=amount_asc&page=1&pager=2"));
		assertEquals(Arrays.asList(C3), values(page.getJSONArray("result"), "code"));
		assertEquals(3, page.getIntValue("total"));
		assertEquals(1, page.getIntValue("page"));
		assertEquals(2, page.getIntValue("pager"));
		assertEquals(Arrays.asList(C1, C2), values(list("/orders?" + MINE + "&sortby=code_asc&page=0&pager=2"), "code"));

		// The total route puts the count itself in result.
		assertEquals(3, ok(get("/orders/total?" + MINE)).getIntValue("result"));
		assertEquals(2, ok(get("/orders/total?paramkeys=code,status&code=startswith:" + RUN + "&status=paid")).getIntValue("result"));
	}

	@Test
	void filtersAliaskeysIgnoresAndLazysShapeTheRows() throws Exception {
		String one = "/orders?paramkeys=code&code=" + C1;
		// filters selects only the listed columns; even id is then left out.
		JSONObject filtered = list(one + "&filters=code,amount").getJSONObject(0);
		assertEquals(C1, filtered.getString("code"));
		assertEquals(10.0, filtered.getDoubleValue("amount"));
		assertNull(filtered.get("status"));
		assertNull(filtered.get("id"));

		// The value of the status parameter names the key under which status is returned.
		JSONObject aliased = list(one + "&aliaskeys=status&status=orderStatus").getJSONObject(0);
		assertEquals("new", aliased.getString("orderStatus"));
		assertNull(aliased.get("status"));

		JSONObject ignored = list(one + "&ignores=amount").getJSONObject(0);
		assertNull(ignored.get("amount"));
		assertEquals("new", ignored.getString("status"));

		// 一对多明细只在 lazys 点名时加载
		assertNull(list(one).getJSONObject(0).get("items"));
		// lazys=items triggers the one-to-many load, and it returns both of o1's items.
		JSONArray items = list(one + "&lazys=items").getJSONObject(0).getJSONArray("items");
		assertEquals(set("LB-a", "LB-b"), new HashSet<>(values(items, "name")));
	}

	@Test
	void eqInAndForeignKeyRoutes() throws Exception {
		// MINE is still needed here because orders from earlier runs also have status paid.
		assertEquals(set(C2, C3), codes("/orders/eq/status/paid?" + MINE));
		// No prefix filter is needed because the codes are unique to this run.
		assertEquals(set(C1, C3), codes("/orders/in/code/" + C1 + "," + C3));
		// The foreign-key route selects the items of one order; sorting by qty puts LB-a (1)
		// before LB-b (2).
		JSONArray items = list("/order_item/fk/order/" + id1 + "?sortby=qty_asc");
		assertEquals(Arrays.asList("LB-a", "LB-b"), values(items, "name"));
		assertEquals(set(id1), new HashSet<>(values(items, "orderId")));
		// The plural path returns the same rows. o2 has no items, and list turns the null result
		// into an empty array.
		assertEquals(2, list("/order_items/fk/order/" + id1).size());
		assertEquals(0, list("/order_items/fk/order/" + id2).size());
	}

	@Test
	void joinedDeptNameAndAggregatedItemCountAreSelectedAndFilterable() throws Exception {
		// Sorting by code gives the rows in the order o1, o2, o3 for the ordered assertions below.
		JSONArray rows = list("/orders?" + MINE + "&sortby=code_asc");
		assertEquals(Arrays.asList(deptName, null, deptName), values(rows, "deptName"));
		// The aggregated count is 0, not null, for orders without items.
		assertEquals(Arrays.asList("2", "0", "0"), values(rows, "itemCount"));
		// The joined deptName can be used as an equality filter like a real column.
		assertEquals(set(C1, C3), codes("/orders?paramkeys=code,deptName&code=startswith:" + RUN + "&deptName=" + deptName));
		assertEquals(set(C1), codes("/orders?paramkeys=code,itemCount&code=startswith:" + RUN + "&itemCount=gt:0"));
		// 只选 code 与关联列
		JSONObject only = list("/orders?paramkeys=code&code=" + C1 + "&filters=code,deptName,itemCount").getJSONObject(0);
		assertEquals(deptName, only.getString("deptName"));
		assertEquals(2, only.getIntValue("itemCount"));
		assertNull(only.get("amount"));
	}

	@Test
	void groupbyAggregatesWithHavingAndGroupSort() throws Exception {
		// Each aggregate becomes a column named after its field plus a suffix: count on the
		// grouped field gives statusCount, and sum(amount) gives amountSum.
		String group = "/orders?" + MINE + "&groupby=status&aggfun=count,sum(amount)";
		JSONArray asc = list(group + "&groupsortby=status_asc");
		assertEquals(Arrays.asList("new", "paid"), values(asc, "status"));
		assertEquals(Arrays.asList("1", "2"), values(asc, "statusCount"));
		assertEquals(10.0, asc.getJSONObject(0).getDoubleValue("amountSum"));
		// The two paid orders sum to 25.5 + 40 = 65.5.
		assertEquals(65.5, asc.getJSONObject(1).getDoubleValue("amountSum"));
		assertEquals(Arrays.asList("paid", "new"), values(list(group + "&groupsortby=status_desc"), "status"));
		// having 用分组字段自己的聚合 count(status)，不被后面的 sum(amount) 顶替
		assertEquals(Arrays.asList("paid"), values(list(group + "&havings=status&status=gt:1"), "status"));
		// With groupby, total counts groups, here new and paid, not rows.
		assertEquals(2, ok(get("/orders/total?" + MINE + "&groupby=status&aggfun=count")).getIntValue("result"));
		// A having condition on amount, which is not the grouped field, is answered with code -1.
		JSONObject notGrouped = get(group + "&havings=amount&amount=gt:1");
		assertEquals(-1, notGrouped.getIntValue("code"), notGrouped.toJSONString());
		// 分组排序字段没有对应的聚合：报错，不静默忽略
		assertEquals(-1, get(group + "&groupsortby=amount_desc").getIntValue("code"));
	}

	@Test
	void mapperOwnSelectFollowsTheRequestTableThenItsOwnTable() {
		// The copy has the same structure as demo_tag, so the same mapper select works on either
		// table.
		jdbc().execute("CREATE TABLE IF NOT EXISTS demo_tag_copy LIKE demo_tag");
		String id = RUN + "T";
		// The same id goes into both tables with different names, so the returned name shows which
		// table was read.
		jdbc().update("INSERT INTO demo_tag (id, project, tenant_code, name) VALUES (?, 'evvavio', '-1', 'LB-own')", id);
		jdbc().update("INSERT INTO demo_tag_copy (id, project, tenant_code, name) VALUES (?, 'evvavio', '-1', 'LB-copy')", id);
		// 重新识别 TagMapper 的 field_list_sql（test resources 的 mapper/demo/TagMapper.xml），首次在指定了表名的请求中
		((Map<?, ?>) ReflectionTestUtils.getField(MybatisXmlUtil.class, "mapperProxyClassName4OverrideMap")).clear();
		((Map<?, ?>) ReflectionTestUtils.getField(MybatisXmlUtil.class, "mapperProxyClassName4XNodeMap")).clear();
		// The request table is held per thread and is read by the mapper's own select during
		// getById.
		tagService.setCurrentRequestBeanTable("demo_tag_copy");
		try {
			assertEquals("LB-copy", tagService.getById(id).getName());
		} finally {
			ThreadLocalUserUtil.removeCurrentRequestBeanTable();
		}
		// After removal the same select reads demo_tag again, which shows that the first request's
		// table is not fixed into the cached select.
		assertEquals("LB-own", tagService.getById(id).getName());
	}

	@Test
	void projectionsDictSetArrayAndField() throws Exception {
		// The map is keyed by the dictKey column and holds dictValue as text, so amount 10 comes
		// back as "10.0".
		JSONObject dict = ok(get("/orders/dict?" + MINE + "&dictKey=code&dictValue=amount")).getJSONObject("result");
		assertEquals(Map.of(C1, "10.0", C2, "25.5", C3, "40.0"), dict.getInnerMap());
		// 默认 id -> name
		assertEquals(Map.of(deptId, deptName), ok(get("/depts/dict?paramkeys=name&name=" + deptName)).getJSONObject("result").getInnerMap());

		// result holds the distinct statuses, while total still counts the 3 matching rows.
		JSONObject set = ok(get("/orders/set/status?" + MINE));
		assertEquals(set("new", "paid"), new HashSet<>(set.getJSONArray("result").toJavaList(String.class)));
		assertEquals(3, set.getIntValue("total"));
		// array keeps one value per row in sort order, duplicates included.
		assertEquals(Arrays.asList("new", "paid", "paid"),
				ok(get("/orders/array/status?" + MINE + "&sortby=code_asc")).getJSONArray("result").toJavaList(String.class));

		assertEquals(25.5, ok(get("/order/field/amount?paramkeys=code&code=" + C2)).getDoubleValue("result"));
		// The field route works by id as well as by query conditions; the value keeps its JSON
		// type.
		assertEquals(25.5, ok(get("/order/" + id2 + "/field/amount")).getDoubleValue("result"));
		assertEquals("paid", ok(get("/order/" + id2 + "/field/status")).getString("result"));
	}

	@Test
	void excelDownloadExportsTheListRowsUnderColumnLabels() throws Exception {
		// The file is fetched with a plain HttpClient because the body is binary, not the JSON
		// that get() parses.
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(url("/orders/dowload/excel?" + MINE + "&sortby=code_asc"))).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		assertEquals("application/vnd.ms-excel", response.headers().firstValue("Content-Type").orElse(""));
		// HSSFWorkbook reads the binary .xls format, matching the application/vnd.ms-excel content
		// type.
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(response.body()))) {
			Sheet sheet = book.getSheetAt(0);
			List<String> titles = new ArrayList<>();
			sheet.getRow(0).forEach(c -> titles.add(c.getStringCellValue()));
			// Columns are located by their header label, so the test does not depend on column
			// order.
			int code = titles.indexOf("编号"), amount = titles.indexOf("金额");
			assertTrue(code >= 0 && amount >= 0, titles.toString());
			// getLastRowNum is zero-based: 3 means the header plus exactly three data rows.
			assertEquals(3, sheet.getLastRowNum());
			List<String> codes = new ArrayList<>();
			for (int r = 1; r <= 3; r++) {
				Row row = sheet.getRow(r);
				codes.add(row.getCell(code).getStringCellValue());
			}
			assertEquals(Arrays.asList(C1, C2, C3), codes);
			// Row 2 is C2 because of code_asc; its amount is written as a numeric cell.
			assertEquals(25.5, sheet.getRow(2).getCell(amount).getNumericCellValue());
		}
	}
}
