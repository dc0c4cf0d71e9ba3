// 远程平台的替身（stand-in for the remote platform），不是真正的远程平台；说明见类注释。
package com.evvavio.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvavio.feign.enums.RpcMethodName;
import com.evvavio.feign.model.AddRpcBody;
import com.evvavio.feign.model.DelRpcBody;
import com.evvavio.feign.model.QueryRpcBody;
import com.evvavio.feign.model.RpcBody;
import com.evvavio.feign.model.UpdateRpcBody;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.WhereCondition;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 远程平台的替身（stand-in）：不是真正的远程平台，只模拟本服务经 app_gatewat_http 调用的接口，供本机运行与测试。
 * 数据在内存中，启动时从 JSON 种子文件（默认 stubs/remote-platform-seed.json）读入：
 * users（带 token 的已登录用户）、systemUser、tables（module_bean -> 记录）。所有应答为 HTTP 200 的 Response JSON
 * {"code":0|-1|-2,"message":..,"result":..}，未知路径为 404。
 * <ul>
 * <li>GET /auth/users/{project}/{token}：已知 token 返回用户，否则 code -1；GET /auth/users/beat/{project}/{token}：心跳；
 * POST 同一路径：保存请求体中的用户（登录）；DELETE：忘记该 token（登出）</li>
 * <li>GET /{p}/{v}/cms/autolonin/system、/user?userId=：为系统用户 / 种子用户签发新 token（顶层与 result 中都有 token）</li>
 * <li>POST /{p}/{v}/{module}/{bean}/rpc/{add|del|update|one|total|list|query/total|query/list|sql/*}：
 * 与 RpcController 相同的请求体，按 module_bean 存取记录，在内存中按条件（eq、in、like、between ...）过滤；sql/* 不执行；
 * 新增的记录没有 token 时记下请求头 token</li>
 * <li>GET /{p}/{v}/{module}/{bean}s?paramkeys=a,b&amp;a=..&amp;b=..：按 paramkeys 列出的参数做等值过滤的列表</li>
 * </ul>
 * 启动：RemotePlatformStub.start(port) 或 main(端口 [种子文件])。
 */
public class RemotePlatformStub {

    public static final String DEFAULT_SEED = "stubs/remote-platform-seed.json";

    private static final Map<String, String> METHODS = Map.of("add", "add", "del", "delete,deleteBy", "update", "update",
            "one", "getOne", "total", "getTotal", "list", "getList", "query/total", "queryTotal", "query/list", "queryList");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "remote-platform-stub");
        thread.setDaemon(true);
        return thread;
    });
    private final JSONObject systemUser;
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> tables = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong(1);
    /** 当前请求的 token 请求头 */
    private String requestToken;

    private RemotePlatformStub(int port, JSONObject seed) throws IOException {
        systemUser = seed.getJSONObject("systemUser");
        for (Object o : seed.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            users.add(user);
            if (null != user.getString("token")) {
                sessions.put(user.getString("token"), user);
            }
        }
        JSONObject seedTables = seed.getJSONObject("tables");
        for (String table : seedTables.keySet()) {
            tables.put(table, new ArrayList<>(seedTables.getJSONArray(table).toJavaList(JSONObject.class)));
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RemotePlatformStub start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    public static RemotePlatformStub start(int port, String seedFile) throws IOException {
        return new RemotePlatformStub(port, JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)));
    }

    public void stop() {
        server.stop(0);
        pool.shutdown();
    }

    /** 某表（module_bean）当前的记录，如 LogAspect 发来的请求日志 log_app_log */
    public synchronized List<JSONObject> records(String table) {
        return new ArrayList<>(tables.getOrDefault(table, Collections.emptyList()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        start(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("远程平台替身已启动: http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                requestToken = exchange.getRequestHeaders().getFirst("token");
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (Exception e) {
            answer = reply(-1, "错误:" + e, null);
        }
        byte[] out = JSON.toJSONString(null == answer ? reply(-1, "没有API:" + exchange.getRequestURI(), null) : answer,
                SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(null == answer ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> params, String body) {
        String[] s = path.substring(1).split("/");
        if (s.length == 4 && "auth".equals(s[0]) && "users".equals(s[1])) {
            switch (method) {
                case "GET":
                    JSONObject user = sessions.get(s[3]);
                    return null == user ? reply(-1, "未登录", null) : reply(0, "成功", user);
                case "POST":
                    sessions.put(s[3], JSON.parseObject(body));
                    return reply(0, "成功", sessions.get(s[3]));
                case "DELETE":
                    sessions.remove(s[3]);
                    return reply(0, "成功", null);
            }
        } else if (s.length == 5 && "auth".equals(s[0]) && "beat".equals(s[2])) {
            return reply(0, "成功", null);
        } else if (s.length == 5 && "cms".equals(s[2]) && "autolonin".equals(s[3])) {
            JSONObject user = "system".equals(s[4]) ? systemUser
                    : users.stream().filter(u -> u.getString("id").equals(params.get("userId"))).findFirst().orElse(null);
            if (null == user) {
                return reply(-1, "用户不存在", null);
            }
            user = (JSONObject) user.clone();
            String token = UUID.randomUUID().toString().replace("-", "");
            user.put("token", token);
            sessions.put(token, user);
            JSONObject answer = reply(0, "成功", user);
            answer.put("token", token);
            return answer;
        } else if (s.length >= 6 && "POST".equals(method) && "rpc".equals(s[4])) {
            String op = String.join("/", Arrays.copyOfRange(s, 5, s.length));
            return rpc(table(s[2], s[3]), op, body);
        } else if (s.length == 4 && "GET".equals(method) && s[3].endsWith("s")) {
            List<JSONObject> rows = rows(table(s[2], s[3].substring(0, s[3].length() - 1)));
            String keys = params.get("paramkeys");
            List<String> paramkeys = null == keys ? List.of() : Arrays.asList(keys.split(","));
            return reply(0, "成功", rows.stream().filter(r -> paramkeys.stream()
                    .allMatch(k -> equal(r.get(k), params.get(k)))).collect(Collectors.toList()));
        }
        return null;
    }

    private JSONObject rpc(String table, String op, String body) {
        List<JSONObject> rows = rows(table);
        if (op.startsWith("sql/")) {
            return reply(0, "成功", "sql/select".equals(op) ? new JSONArray() : "sql/insert".equals(op) ? null : 0);
        }
        RpcBody rpcBody = JSON.parseObject(body, "add".equals(op) ? AddRpcBody.class : "del".equals(op) ? DelRpcBody.class
                : "update".equals(op) ? UpdateRpcBody.class : QueryRpcBody.class);
        RpcMethodName methodName = rpcBody.getMethodName();
        if (!METHODS.containsKey(op) || null == methodName || !Arrays.asList(METHODS.get(op).split(",")).contains(methodName.name())) {
            return reply(-1, "错误: 不支持的远程调用方法[" + methodName + "],请确认后再试试", null);
        }
        List<ConditionGroup> groups = groups(rpcBody);
        switch (op) {
            case "add":
                AddRpcBody add = (AddRpcBody) rpcBody;
                if (null != add.getJsonArray() && add.getJsonArray().size() > 0) {
                    add.getJsonArray().forEach(o -> insert(rows, (JSONObject) JSON.toJSON(o)));
                    return reply(0, "成功", null);
                }
                return reply(0, "成功", insert(rows, add.getJson()));
            case "del":
                DelRpcBody del = (DelRpcBody) rpcBody;
                List<JSONObject> gone = RpcMethodName.delete == methodName ? byId(rows, del.getId())
                        : null == del.getWhereCondition() && null == del.getWhereConditionList() ? List.of() : filter(rows, groups);
                rows.removeAll(gone);
                return gone.isEmpty() && RpcMethodName.delete == methodName
                        ? reply(-2, "请求发送成功，但数据没有发生变化", null) : reply(0, "成功", gone.size());
            case "update":
                UpdateRpcBody update = (UpdateRpcBody) rpcBody;
                if (null != update.getId()) {
                    if (!update.getId().equals(update.getJson().getString("id"))) {
                        return reply(-1, "错误:参数与请求地址不匹配", null);
                    }
                    List<JSONObject> hit = byId(rows, update.getId());
                    hit.forEach(r -> r.putAll(update.getJson()));
                    return hit.isEmpty() ? reply(-2, "请求发送成功，但数据没有发生变化", null) : reply(0, "成功", hit.get(0));
                }
                // 与 ApiController.updateBy 相同，只用第一组条件
                List<JSONObject> hit = groups.isEmpty() ? List.of() : filter(rows, groups.subList(0, 1));
                hit.forEach(r -> r.putAll(update.getJson()));
                return reply(0, "成功", hit.size());
        }
        QueryRpcBody query = (QueryRpcBody) rpcBody;
        if (null != query.getOrConditionGroupList()) {
            groups.addAll(query.getOrConditionGroupList());
        }
        List<JSONObject> found = filter(null == query.getId() ? rows : byId(rows, query.getId()), groups);
        if ("total".equals(op) || "query/total".equals(op)) {
            return reply(0, "成功", found.size());
        }
        if ("query/list".equals(op) && null != query.getSortbyAttay()) {
            found.sort(sorter(query.getSortbyAttay()));
        }
        List<JSONObject> page = found;
        Integer p = query.getPage(), pager = query.getPager();
        if (null != p && null != pager && p >= 0) {
            page = found.subList(Math.min(p * pager, found.size()), Math.min(p * pager + pager, found.size()));
        }
        if ("one".equals(op)) {
            return reply(0, "成功", page.isEmpty() ? null : page.get(0));
        }
        JSONObject answer = reply(0, "成功", new ArrayList<>(page));
        if ("list".equals(op)) {
            answer.put("total", found.size());
            answer.put("page", p);
            answer.put("pager", pager);
        }
        return answer;
    }

    /** 与 RpcController.getRpcBodyConditionGroup 相同：whereCondition / whereConditionList 并入一个 AND 组追加在最后 */
    private static List<ConditionGroup> groups(RpcBody body) {
        List<ConditionGroup> groups = new ArrayList<>();
        if (null != body.getConditionGroupList()) {
            groups.addAll(body.getConditionGroupList());
        }
        ConditionGroup group = body.getConditionGroup();
        if (null != body.getWhereCondition() || null != body.getWhereConditionList()) {
            if (null == group) {
                group = new AndAndConditionGroup();
            }
            group.addCondition(body.getWhereCondition());
            if (null != body.getWhereConditionList()) {
                body.getWhereConditionList().forEach(group::addCondition);
            }
        }
        if (null != group) {
            groups.add(group);
        }
        return groups;
    }

    private JSONObject insert(List<JSONObject> rows, JSONObject json) {
        JSONObject row = new JSONObject(new HashMap<>(json));
        if (null == row.getString("id")) {
            row.put("id", String.valueOf(sequence.getAndIncrement()));
        }
        // 记下发送请求的 token（记录中没有 token 时）
        if (null != requestToken) {
            row.putIfAbsent("token", requestToken);
        }
        rows.add(row);
        return row;
    }

    private List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private static List<JSONObject> byId(List<JSONObject> rows, String id) {
        return rows.stream().filter(r -> equal(r.get("id"), id)).collect(Collectors.toList());
    }

    private static List<JSONObject> filter(List<JSONObject> rows, List<ConditionGroup> groups) {
        return rows.stream().filter(r -> matches(r, groups)).collect(Collectors.toList());
    }

    /** 组与组按各组的 getEcs() 连接，组内条件按 ecs（为 null 时取组的 getInnerEcs()）连接；AND 优先于 OR */
    private static boolean matches(JSONObject row, List<ConditionGroup> groups) {
        List<String> ecs = new ArrayList<>();
        List<Boolean> values = new ArrayList<>();
        for (ConditionGroup group : groups) {
            List<String> innerEcs = new ArrayList<>();
            List<Boolean> innerValues = new ArrayList<>();
            for (WhereCondition c : null == group.getConditions() ? List.<WhereCondition>of() : group.getConditions()) {
                if (Boolean.TRUE.equals(c.getFilterNull()) && null == c.getValue() && null == c.getValues()) {
                    continue;
                }
                innerEcs.add(null != c.ecs ? c.ecs : group.getInnerEcs());
                innerValues.add(test(row, c));
            }
            if (!innerValues.isEmpty()) {
                ecs.add(group.getEcs());
                values.add(fold(innerEcs, innerValues));
            }
        }
        return values.isEmpty() || fold(ecs, values);
    }

    private static boolean fold(List<String> ecs, List<Boolean> values) {
        boolean any = false, term = true;
        for (int i = 0; i < values.size(); i++) {
            if (i > 0 && "OR".equalsIgnoreCase(ecs.get(i))) {
                any |= term;
                term = true;
            }
            term &= values.get(i);
        }
        return any || term;
    }

    private static boolean test(JSONObject row, WhereCondition c) {
        Object v = row.get(key(c.getFiled()));
        Object value = c.getValue();
        String symbol = c.getSymbol().toUpperCase();
        if ("IS NULL".equals(symbol)) {
            return null == v;
        }
        if (null == v) {
            return false;
        }
        switch (symbol) {
            case "=": return equal(v, value);
            case "<>": return !equal(v, value);
            case ">": return compare(v, value) > 0;
            case ">=": return compare(v, value) >= 0;
            case "<": return compare(v, value) < 0;
            case "<=": return compare(v, value) <= 0;
            case "LIKE": return like(v, value);
            case "NOT LIKE": return !like(v, value);
            case "IN": return list(c.getValues()).stream().anyMatch(x -> equal(v, x));
            case "NOT IN": return list(c.getValues()).stream().noneMatch(x -> equal(v, x));
            case "BETWEEN": return compare(v, value) >= 0 && compare(v, c.getValue2()) <= 0;
            case "NOT BETWEEN": return compare(v, value) < 0 || compare(v, c.getValue2()) > 0;
            case "IS NOT NULL": return true;
            case "FIND_IN_SET":
                String separator = null == c.getSeparator() ? "," : c.getSeparator();
                return Arrays.asList(v.toString().split(Pattern.quote(separator))).contains(String.valueOf(value));
            default: throw new IllegalArgumentException("不支持的条件 " + symbol);
        }
    }

    private static Comparator<JSONObject> sorter(String[] sortby) {
        Comparator<JSONObject> comparator = (a, b) -> 0;
        for (String s : sortby) {
            String[] parts = s.trim().split("\\s+");
            String key = key(parts[0]);
            Comparator<JSONObject> c = (a, b) -> null == a.get(key) ? (null == b.get(key) ? 0 : -1)
                    : null == b.get(key) ? 1 : compare(a.get(key), b.get(key));
            comparator = comparator.thenComparing(parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? c.reversed() : c);
        }
        return comparator;
    }

    private static boolean equal(Object a, Object b) {
        return null != a && null != b && compare(a, b) == 0;
    }

    /** 两边都是数字（或布尔）时按数值比较，否则按文本比较 */
    private static int compare(Object a, Object b) {
        BigDecimal x = number(a), y = number(b);
        return null != x && null != y ? x.compareTo(y) : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return null == o ? null : new BigDecimal(o.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean like(Object v, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : String.valueOf(pattern).toCharArray()) {
            regex.append('%' == ch ? ".*" : '_' == ch ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static List<?> list(Object values) {
        return values instanceof Collection ? new ArrayList<>((Collection<?>) values)
                : null == values ? List.of() : List.of(values);
    }

    /** 列名转为记录的键：去掉反引号与表别名，下划线转驼峰 */
    private static String key(String field) {
        String f = field.replace("`", "");
        return camel(f.substring(f.lastIndexOf('.') + 1));
    }

    private static String camel(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ('_' == ch && i + 1 < s.length()) {
                sb.append(Character.toUpperCase(s.charAt(++i)));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** module_bean 表名（驼峰转下划线），同 ApiController 的查找 */
    private static String table(String module, String bean) {
        return (module + "_" + bean).replaceAll("([A-Z])", "_$1").toLowerCase();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (null != rawQuery) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                params.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject reply(int code, String message, Object result) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("message", message);
        answer.put("result", result);
        return answer;
    }
}
