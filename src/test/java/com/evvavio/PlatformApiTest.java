/*
 * Runs end-to-end tests of platform features against the running app, the remote-platform stub and
 * the database. They cover the RPC client and server, stored report queries and their Excel
 * download, token identity, tenants and department data permissions, login, request logging, add
 * events, error codes and helper services. Tests that write orders take a fresh code prefix from
 * SEQ, so rows from other tests or runs do not match their queries. Results are checked both in
 * HTTP replies and directly in demo_order through jdbc. Tests that flip shared switches
 * (appDeptAuth, appLogEnable) restore them in finally blocks.
 */
package com.evvavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.cms.model.ApprovalNodeVariable;
import com.evvavio.aspect.LogAspect;
import com.evvavio.example.DemoServices.OrderService;
import com.evvavio.example.Order;
import com.evvavio.example.OrderEventListener;
import com.evvavio.feign.service.JoyaFeignService;
import com.evvavio.interfaces.ISqlExecutor;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.GeCondition;
import com.evvavio.model.sql.StartsWithCondition;
import com.evvavio.service.RestTemplateService;
import com.evvavio.util.ApprovalNodeVariableUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 远程平台相关：RPC 服务端与客户端、报表 API、身份与数据权限、登录登出、异常映射、路径前缀与 Java 帮助类。
 * 数据前缀 RD / RD-
 */
class PlatformApiTest extends ApiTestSupport {

	/**
	 * Seeded from the clock so separate runs start far apart. Millis mod 10^11 times 100 stays
	 * below 10^13 and fits the 13 digits of prefix(). For example, last 11 digits 12345678901 give
	 * 1234567890100.
	 */
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100_000_000_000L * 100);

	@Autowired
	private ApprovalNodeVariableUtil approvalNodeVariableUtil;

	@Autowired
	private RestTemplateService restTemplateService;

	@Autowired
	private OrderService orderService;

	@Autowired
	private LogAspect logAspect;

	/** 每次取一个新的编号前缀 RD + 13 位数字；订单编号为前缀加一位数字 */
	private static String prefix() {
		// %013d zero-pads the counter to 13 digits, e.g. 1234567890101 gives RD1234567890101.
		return String.format("RD%013d", SEQ.incrementAndGet());
	}

	/** RPC 客户端：网关指向本实例（本实例托管模块 demo） */
	private JoyaFeignService<Order> client() {
		// Overrides only the gateway address, so RPC calls go to this instance on its random port.
		return new JoyaFeignService<Order>(Order.class) {
			@Override
			public String getAppGatewatHttp() {
				return "http://127.0.0.1:" + port;
			}
		};
	}

	private static Order order(String code, double amount) {
		Order o = new Order();
		o.setCode(code);
		o.setAmount(amount);
		return o;
	}

	private JSONObject addOrder(String code, Object... keyValues) throws Exception {
		// The explicit empty header array selects the three-parameter overload. Calling
		// addOrder(code, keyValues) alone would resolve to this method and recurse.
		return addOrder(code, keyValues, new String[0]);
	}

	/**
	 * keyValues must come as name, value pairs added after code. Orders added with no headers
	 * carry no token.
	 */
	private JSONObject addOrder(String code, Object[] keyValues, String... headers) throws Exception {
		JSONObject body = new JSONObject();
		body.put("code", code);
		for (int i = 0; i < keyValues.length; i += 2) {
			body.put((String) keyValues[i], keyValues[i + 1]);
		}
		return post("/order", body, headers);
	}

	private Map<String, Object> row(String code) {
		List<Map<String, Object>> rows = jdbc().queryForList("SELECT * FROM demo_order WHERE code=?", code);
		// Null when no row has the code, which tests use to assert deletion. With several rows the
		// first is taken.
		return rows.isEmpty() ? null : rows.get(0);
	}

	private double amount(String code) {
		// Casting to Number accepts whichever numeric type the driver returns for amount. A
		// missing row throws NullPointerException.
		return ((Number) row(code).get("amount")).doubleValue();
	}

	private static List<String> codes(JSONArray rows) {
		// Sorted so assertions do not depend on the order in which the endpoint returns rows.
		return rows.stream().map(r -> ((JSONObject) r).getString("code")).sorted().collect(Collectors.toList());
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times, 100 ms apart, about 5 seconds in all. The final check below still
		// catches a result that arrived during the last sleep.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "异步结果未在 5 秒内到达");
	}

	// ------------------------------------------------------------ RPC

	@Test
	void rpcClientWritesThroughRpcController() {
		JoyaFeignService<Order> client = client();
		String p = prefix();
		// add returns the saved order with its generated id, which the later update and delete
		// reuse.
		Order saved = client.add(order(p + "1", 10));
		assertNotNull(saved.getId());
		assertEquals(10.0, amount(p + "1"));

		saved.setAmount(11.0);
		assertEquals(1, client.update(saved));
		assertEquals(11.0, amount(p + "1"));

		client.add(List.of(order(p + "2", 20), order(p + "3", 30)));
		// The prefix LIKE counts only this test's rows: one single add plus two from the batch
		// add.
		assertEquals(3, jdbc().queryForObject("SELECT COUNT(*) FROM demo_order WHERE code LIKE ?", Integer.class, p + "%"));

		Order patch = new Order();
		patch.setStatus("RD-PAID");
		// Only codes 2 and 3 have amount >= 20, so exactly those two get the status and code 1
		// stays null.
		assertEquals(2, client.updateBy(List.of(new StartsWithCondition("code", p), new GeCondition("amount", 20)), patch));
		assertEquals("RD-PAID", row(p + "2").get("status"));
		assertNull(row(p + "1").get("status"));

		assertEquals(1, client.delete(saved.getId(), null));
		assertNull(row(p + "1"));
		// After code 1 was deleted by id, the prefix condition matches the two remaining rows.
		assertEquals(2, client.deleteBy(List.of(new StartsWithCondition("code", p))));
		assertNull(row(p + "2"));
	}

	@Test
	void rpcClientReadsWithConditions() {
		JoyaFeignService<Order> client = client();
		String p = prefix();
		Order first = client.add(order(p + "1", 10));
		client.add(order(p + "2", 20));
		client.add(order(p + "3", 30));
		List<ConditionGroup> mine = new ArrayList<>(List.of(new AndAndConditionGroup(new StartsWithCondition("code", p))));

		assertEquals(p + "1", client.getById(first.getId()).getCode());
		assertEquals(10.0, client.getOne(List.of(new AndAndConditionGroup(new EqCondition("code", p + "1"))), null, null, null, 0, 1).getAmount());
		assertEquals(3, client.getList(mine, null, null, null, 0, 10).size());
		assertEquals(3, client.getTotal(mine, null, null, null));

		// Amounts 30 and 20 pass ge 20, and sortbyDesc puts 30 first, hence codes 3 then 2.
		List<Order> big = client.getQuery().startsWith("code", p).ge("amount", 20).sortbyDesc("amount").list();
		assertEquals(List.of(p + "3", p + "2"), big.stream().map(Order::getCode).collect(Collectors.toList()));
		assertEquals(2, client.getQuery().startsWith("code", p).ge("amount", 20).total());
		assertEquals(30.0, client.getQuery().eq("code", p + "3").one().getAmount());
		// An unknown id yields null rather than an error.
		assertNull(client.getById("RD-missing"));
	}

	@Test
	void rpcSqlExecutorRunsStatementsOnTheServer() {
		ISqlExecutor sql = client().getSqlExecutor();
		String p = prefix();
		// Mutable because amount changes to 6 before the same map is reused. The prefix also
		// serves as the row id.
		Map<String, Object> params = new HashMap<>(Map.of("id", p, "code", p + "1", "amount", 5));
		sql.excuteInsert("INSERT INTO demo_order (id, code, amount) VALUES (#{id}, #{code}, #{amount})", params);
		assertEquals(5.0, amount(p + "1"));

		params.put("amount", 6);
		assertEquals(1, sql.excuteUpdate("UPDATE demo_order SET amount=#{amount} WHERE code=#{code}", params));
		assertEquals(6.0, amount(p + "1"));

		// CONCAT builds the LIKE pattern in SQL so the parameter stays a plain value. Only the one
		// inserted row starts with p.
		List<JSONObject> rows = sql.excuteSelect("SELECT code, amount FROM demo_order WHERE code LIKE CONCAT(#{p}, '%')", Map.of("p", p)).listJson();
		assertEquals(1, rows.size());
		assertEquals(6.0, rows.get(0).getDoubleValue("amount"));

		assertEquals(1, sql.excuteDelete("DELETE FROM demo_order WHERE code=#{code}", params));
		assertNull(row(p + "1"));
	}

	@Test
	void rpcRefusesMethodNameOfAnotherEndpointAndIdMismatch() throws Exception {
		JSONObject body = new JSONObject();
		body.put("methodName", "getOne");
		// A methodName for another operation than the endpoint it is posted to is refused with
		// code -1.
		assertEquals(-1, post("/order/rpc/add", body).getIntValue("code"));

		String p = prefix();
		String id = addOrder(p + "1").getJSONObject("result").getString("id");
		body.put("methodName", "update");
		body.put("id", id);
		body.put("json", Map.of("id", "other", "amount", 9));
		// The outer id and the id inside json differ, so the update is refused and the order keeps
		// its null amount.
		assertEquals(-1, post("/order/rpc/update", body).getIntValue("code"));
		assertNull(row(p + "1").get("amount"));
	}

	// ------------------------------------------------------------ report API

	@Test
	void reportApiRunsStoredSqlAndCountsRows() throws Exception {
		String p = prefix();
		// Added out of code order. The status check on the first result row shows the stored query
		// returns code 1 first.
		addOrder(p + "2", "status", "RD-B", "amount", 2);
		addOrder(p + "1", "status", "RD-A", "amount", 1);

		JSONObject r = get("/report/api/items?keyword=" + p);
		assertEquals(0, r.getIntValue("code"), r.toJSONString());
		assertEquals(List.of(p + "1", p + "2"), codes(r.getJSONArray("result")));
		assertEquals("RD-A", r.getJSONArray("result").getJSONObject(0).getString("status"));
		assertEquals(2, r.getIntValue("total"));

		// An unknown report API name returns code -1.
		assertEquals(-1, get("/report/api/no/such/api").getIntValue("code"));
	}

	private HSSFWorkbook download(String path) throws Exception {
		// A separate client reads the body as bytes, since the workbook is binary and the shared
		// helper reads text.
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(url(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		return new HSSFWorkbook(new ByteArrayInputStream(response.body()));
	}

	@Test
	void reportDownloadWritesStoredLabelsAsTitleRow() throws Exception {
		String p = prefix();
		addOrder(p + "1", "status", "RD-A", "amount", 7);
		try (HSSFWorkbook workbook = download("/report/api/download/items?keyword=" + p)) {
			Row title = workbook.getSheetAt(0).getRow(0);
			assertEquals(List.of("编号", "状态", "金额"), List.of(title.getCell(0).getStringCellValue(),
					title.getCell(1).getStringCellValue(), title.getCell(2).getStringCellValue()));
			assertEquals(p + "1", workbook.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
			// One title row plus one data row.
			assertEquals(2, workbook.getSheetAt(0).getPhysicalNumberOfRows());
		}
		// 单条结果的 API 没有匹配的行：空表
		try (HSSFWorkbook workbook = download("/report/api/download/items/one?code=" + p + "9")) {
			assertEquals(0, workbook.getSheetAt(0).getPhysicalNumberOfRows());
		}
	}

	// ------------------------------------------------------------ identity and data permissions

	@Test
	void tokenRunsRequestAsItsUserAndUnknownTokenAsAnonymous() throws Exception {
		// T-ADMIN resolves to user u1, while a request without a token makes /me fail with -1.
		assertEquals("u1", get("/me", "token", "T-ADMIN").getJSONObject("result").getString("id"));
		assertEquals(-1, get("/me").getIntValue("code"));

		String p = prefix();
		addOrder(p + "1", new Object[0], "token", "T-ADMIN");
		Map<String, Object> admin = row(p + "1");
		assertEquals("u1", admin.get("create_by"));
		assertEquals("-1", admin.get("tenant_code"));
		assertEquals("d1", admin.get("data_owner_dept_id"));

		addOrder(p + "2", new Object[0], "token", "RD-unknown");
		// An unknown token still adds the row, just without a user, so create_by stays null.
		assertNull(row(p + "2").get("create_by"));

		// 租户取自用户，各租户只看到自己的行
		addOrder(p + "3", new Object[0], "token", "T-TENANT");
		assertEquals("t9", row(p + "3").get("tenant_code"));
		String q = "/orders?paramkeys=code&code=startswith:" + p;
		assertEquals(List.of(p + "3"), codes(get(q, "token", "T-TENANT").getJSONArray("result")));
		// The admin sees rows 1 and 2 only. Row 3 belongs to tenant t9 and is excluded.
		assertEquals(List.of(p + "1", p + "2"), codes(get(q, "token", "T-ADMIN").getJSONArray("result")));
	}

	@Test
	void dataPermissionFiltersRowsByDepartmentAndRefusesWritesWithoutPermission() throws Exception {
		String p = prefix();
		addOrder(p + "1", "dataOwnerDeptId", "d2");
		addOrder(p + "2", "dataOwnerDeptId", "d1");
		String mine = "/orders?paramkeys=code&code=startswith:" + p;
		// Under menu M1 and dir D1, T-USER sees only the d2 row, while the admin sees both.
		assertEquals(List.of(p + "1"), codes(get(mine, "token", "T-USER", "menuCode", "M1", "dirCode", "D1").getJSONArray("result")));
		assertEquals(List.of(p + "1", p + "2"), codes(get(mine, "token", "T-ADMIN").getJSONArray("result")));
		// M2/D2 另有一项没有类型的操作：其余权限照常生效，可查全部、可修改、不可删除
		String[] m2 = { "token", "T-USER", "menuCode", "M2", "dirCode", "D2" };
		assertEquals(List.of(p + "1", p + "2"), codes(get(mine, m2).getJSONArray("result")));
		String id = (String) row(p + "1").get("id");

		// appDeptAuth lives on the shared service bean, so the old value is put back in finally
		// for the tests that follow.
		Boolean old = orderService.getAppDeptAuth();
		try {
			orderService.setAppDeptAuth(true);
			// With the switch on, adds are refused for the M1/D1 user and for a request without a
			// token, and allowed for the admin.
			assertEquals(-1, addOrder(p + "3", new Object[0], "token", "T-USER", "menuCode", "M1", "dirCode", "D1").getIntValue("code"));
			assertEquals(-1, addOrder(p + "4").getIntValue("code"));
			assertEquals(0, addOrder(p + "5", new Object[0], "token", "T-ADMIN").getIntValue("code"));
			assertEquals(0, call("PUT", "/order/" + id, Map.of("id", id, "amount", 8), m2).getIntValue("code"));
			assertEquals(-1, call("DELETE", "/order/" + id, null, m2).getIntValue("code"));
		} finally {
			orderService.setAppDeptAuth(old);
		}
		// The PUT under M2/D2 set amount 8 on row 1, and rows 3 and 4 are absent because their
		// adds were refused.
		assertEquals(8.0, amount(p + "1"));
		assertNull(row(p + "3"));
		assertNull(row(p + "4"));
		assertNotNull(row(p + "5"));
	}

	// ------------------------------------------------------------ login / logout

	@Test
	void loginRegistersTokenAtStandInAndLogoutForgetsIt() throws Exception {
		// RD- plus the next sequence number keeps the nickname unique across runs.
		String nickname = "RD-" + SEQ.incrementAndGet();
		JSONObject user = new JSONObject();
		user.put("nickname", nickname);
		// The user endpoint is under the cms module, so the full address bypasses the demo prefix
		// of url().
		assertEquals(0, post("http://127.0.0.1:" + port + "/evvavio/v1/cms/user", user).getIntValue("code"));

		JSONObject login = post("/login", user);
		String token = login.getJSONObject("result").getString("token");
		assertNotNull(token, login.toJSONString());
		// The stub's auth endpoint shows which user the token that login returned is registered
		// to.
		String standIn = "http://127.0.0.1:" + STUB_PORT + "/auth/users/evvavio/" + token;
		assertEquals(nickname, get(standIn).getJSONObject("result").getString("nickname"));
		assertEquals(nickname, get("/me", "token", token).getJSONObject("result").getString("nickname"));

		assertEquals(0, post("/logout", null, "token", token).getIntValue("code"));
		// After logout the stub no longer knows the token, and /me refuses it.
		assertEquals(-1, get(standIn).getIntValue("code"));
		assertEquals(-1, get("/me", "token", token).getIntValue("code"));
		// Logging in with a nickname that was never created fails.
		assertEquals(-1, post("/login", Map.of("nickname", "RD-nobody")).getIntValue("code"));
	}

	// ------------------------------------------------------------ request log and add event

	@Test
	void requestLogReachesStandInWhenEnabled() throws Exception {
		String p = prefix(), q = prefix();
		// Set by reflection and reset in finally, so logging is enabled for this test only.
		ReflectionTestUtils.setField(logAspect, "appLogEnable", true);
		try {
			assertEquals(0, get("/orders?paramkeys=code&code=" + p, "token", "T-ADMIN").getIntValue("code"));
			// 日志线程池的核心线程都建好后，复用的线程仍以各自请求的 token 发送日志
			for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
				get("/orders?paramkeys=code&code=" + p, "token", "T-ADMIN");
			}
			get("/orders?paramkeys=code&code=" + q, "token", "T-USER");
		} finally {
			ReflectionTestUtils.setField(logAspect, "appLogEnable", false);
		}
		// Logs are sent asynchronously, so the test waits for a record whose params contain p.
		await(() -> STUB.records("log_app_log").stream().anyMatch(r -> String.valueOf(r.get("params")).contains(p)));
		JSONObject log = STUB.records("log_app_log").stream().filter(r -> String.valueOf(r.get("params")).contains(p)).findFirst().get();
		assertEquals("查询订单列表", log.getString("content"));
		assertEquals("GET", log.getString("method"));
		// u1 is the user behind T-ADMIN.
		assertEquals("u1", log.getString("userId"));
		await(() -> STUB.records("log_app_log").stream().anyMatch(r -> String.valueOf(r.get("params")).contains(q)));
		// The q request came last, on a reused pool thread. Its log must carry T-USER, not the
		// T-ADMIN token of earlier requests on that thread.
		assertEquals("T-USER", STUB.records("log_app_log").stream().filter(r -> String.valueOf(r.get("params")).contains(q)).findFirst().get().getString("token"));
	}

	@Test
	void addingAnOrderReachesTheEventListener() throws Exception {
		String p = prefix();
		addOrder(p + "1");
		// The listener runs asynchronously, so the test polls its ADDED_CODES set.
		await(() -> OrderEventListener.ADDED_CODES.contains(p + "1"));
		// 事件线程轮流复用：先让每个线程处理一次带用户的事件，之后没有用户的事件不沿用其 token
		for (int i = 2; i < 12; i++) {
			addOrder(p + i, new Object[0], "token", "T-ADMIN");
		}
		addOrder(p + "0");
		await(() -> OrderEventListener.TOKENS.containsKey(p + "0"));
		assertEquals("T-ADMIN", OrderEventListener.TOKENS.get(p + "2"));
		// Order 0 maps to the string null, not to the T-ADMIN of the threads' earlier events.
		assertEquals("null", OrderEventListener.TOKENS.get(p + "0"));
	}

	// ------------------------------------------------------------ exceptions and path prefix

	@Test
	void exceptionsMapToResponseCodes() throws Exception {
		// An unknown bean path gives -1, deleting a missing id gives -2, and adding code rd-bad
		// gives -1.
		assertEquals(-1, get("/nosuchbean/1").getIntValue("code"));
		assertEquals(-2, call("DELETE", "/order/RD-missing", null).getIntValue("code"));
		assertEquals(-1, addOrder("rd-bad").getIntValue("code"));
		HttpResponse<String> patch = raw("PATCH", "/order", "{}");
		// An unsupported method gives HTTP 405, yet the body is still JSON with code -1.
		assertEquals(405, patch.statusCode());
		assertEquals(-1, JSON.parseObject(patch.body()).getIntValue("code"));
	}

	@Test
	void applicationControllersAreServedUnderProjectVersionModulePrefix() throws Exception {
		assertEquals(0, get("/me", "token", "T-ADMIN").getIntValue("code"));
		// The same controller at the bare root path is not found, so it is served only under the
		// prefix.
		assertEquals(404, raw("GET", "http://127.0.0.1:" + port + "/me", null, "token", "T-ADMIN").statusCode());
	}

	// ------------------------------------------------------------ helpers

	@Test
	void approvalNodeVariablesResolveTextAndFileNameThroughStandIn() {
		JSONObject bean = new JSONObject();
		bean.put("title", "RD-标题");
		bean.put("fileId", "f1");
		// Variables of node n1 for m1 come from one order bean, each coded as key, underscore,
		// field name, e.g. order and title give order_title.
		List<ApprovalNodeVariable> vars = approvalNodeVariableUtil.initVariable("m1", "n1", Map.of("order", List.of(bean)));
		Map<String, String> values = vars.stream().collect(Collectors.toMap(ApprovalNodeVariable::getCode, ApprovalNodeVariable::getValue));
		// The file id becomes a link whose text is the file name served by the stub.
		assertEquals(Map.of("order_title", "RD-标题", "order_fileId", "<a href='/files/f1'>合同.pdf</a>"), values);
		// 没有文件的附件：值为空，不合并（n1）与合并（n3）相同
		bean.put("fileId", "RD-none");
		for (String node : List.of("n1", "n3")) {
			assertEquals("", approvalNodeVariableUtil.initVariable("m1", node, Map.of("order", List.of(bean))).stream()
					.filter(v -> "order_fileId".equals(v.getCode())).findFirst().get().getValue(), node);
		}
	}

	@Test
	void restTemplateServicePostsGetsAndDeletes() throws Exception {
		String p = prefix();
		// Posted without a token. The reply text is parsed to check the code and read the new id.
		JSONObject added = JSON.parseObject(restTemplateService.postWithJson(url("/order"), null, Map.of("code", p + "1", "amount", 3)));
		assertEquals(0, added.getIntValue("code"), added.toJSONString());
		assertEquals(3.0, amount(p + "1"));
		String id = added.getJSONObject("result").getString("id");

		JSONObject read = JSON.parseObject(restTemplateService.get(url("/order/" + id), "T-ADMIN", null));
		assertEquals(p + "1", read.getJSONObject("result").getString("code"));
		JSONObject vars = JSON.parseObject(restTemplateService.get("http://127.0.0.1:" + STUB_PORT
				+ "/evvavio/v1/cms/approval_node_variables?paramkeys=approvalNodeId&approvalNodeId=n2", null, null));
		// The stub serves approval node variables, and for node n2 the first one is order_note.
		assertEquals("order_note", vars.getJSONArray("result").getJSONObject(0).getString("code"));

		// An empty JSON body is enough to delete the order just added.
		assertEquals(0, JSON.parseObject(restTemplateService.deleteWithJson(url("/order/" + id), null, Map.of())).getIntValue("code"));
		assertNull(row(p + "1"));

		// 表单：本机一个回显请求体的服务
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server was bound to port 0 so the system picks a free port. The handler returns the
		// request body unchanged.
		echo.createContext("/", x -> {
			byte[] body = x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		echo.start();
		try {
			// The echoed body is the form encoding of the single entry, code= plus the prefix.
			assertEquals("code=" + p, restTemplateService.postWithForm("http://127.0.0.1:" + echo.getAddress().getPort() + "/", Map.of("code", p)));
		} finally {
			// stop(0) shuts down at once and frees the port even when the assertion fails.
			echo.stop(0);
		}
	}
}
