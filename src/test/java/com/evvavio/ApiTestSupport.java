/*
 * Boots the application on a random port with its gateway pointed at a local stub, and gives
 * subclasses JSON request helpers plus direct JDBC access for checking rows. The stub starts in a
 * static initializer, so it is listening before any test sends a request. One HttpClient serves
 * every request of every test.
 */
package com.evvavio;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.stubs.RemotePlatformStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试基类：示例模块 demo 运行在随机端口上，远程平台由 stubs/ 的替身在 18091 端口提供，数据库为本机 MariaDB
 */
@SpringBootTest(classes = AutoApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
		properties = "app_gatewat_http=http://127.0.0.1:" + ApiTestSupport.STUB_PORT)
public abstract class ApiTestSupport {

	public static final int STUB_PORT = 18091;

	protected static final RemotePlatformStub STUB;

	static {
		try {
			STUB = RemotePlatformStub.start(STUB_PORT);
		} catch (Exception e) {
			// If the stub fails to start, loading the test class fails, so no test runs without a
			// gateway.
			throw new IllegalStateException(e);
		}
	}

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@LocalServerPort
	protected int port;

	@Autowired
	@Qualifier("mysqldb")
	protected javax.sql.DataSource dataSource;

	protected JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource);
	}

	/** /evvavio/v1/demo 下的地址 */
	protected String url(String path) {
		return "http://127.0.0.1:" + port + "/evvavio/v1/demo" + path;
	}

	/** 发请求并按 JSON 读回应答；headers 为 name, value 成对 */
	protected JSONObject call(String method, String path, Object body, String... headers) throws Exception {
		HttpResponse<String> response = raw(method, path, body, headers);
		return JSON.parseObject(response.body());
	}

	protected HttpResponse<String> raw(String method, String path, Object body, String... headers) throws Exception {
		// A path that starts with http is used as a full address, so tests can reach the stub or
		// other module prefixes.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : url(path)));
		if (headers.length > 0) {
			builder.headers(headers);
		}
		// A String body is sent as given, and any other object is serialized to JSON.
		String text = null == body ? "" : (body instanceof String ? (String) body : JSON.toJSONString(body));
		builder.header("Content-Type", "application/json");
		// With a null body no content is sent, though the Content-Type header still is.
		builder.method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8));
		return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	protected JSONObject get(String path, String... headers) throws Exception {
		return call("GET", path, null, headers);
	}

	protected JSONObject post(String path, Object body, String... headers) throws Exception {
		return call("POST", path, body, headers);
	}
}
