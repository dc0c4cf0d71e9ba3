/*
 * Turns each IService call on T into a POST of a typed RpcBody subclass, with executeGetApi as the
 * one GET path. The query, add, update, delete and SQL methods fill the body's fields and
 * methodName, and rpc builds the URL from the gateway address, project, version and the
 * module/bean split of the table name, sends it with the current thread's headers and unwraps the
 * Response envelope. toBean, toInteger and JSON.parseArray then turn the untyped result back into
 * T, Integer or rows. Apart from the static HTTP client, the only state is beanClass, fixed at
 * construction.
 */
package com.evvavio.feign.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.evvavio.exception.AppErrorException;
import com.evvavio.feign.enums.RpcMethodName;
import com.evvavio.feign.model.AddRpcBody;
import com.evvavio.feign.model.DelRpcBody;
import com.evvavio.feign.model.QueryRpcBody;
import com.evvavio.feign.model.RpcBody;
import com.evvavio.feign.model.SqlRpcBody;
import com.evvavio.feign.model.UpdateRpcBody;
import com.evvavio.interfaces.IExcuteMapper;
import com.evvavio.interfaces.IQueryWrapper;
import com.evvavio.interfaces.IService;
import com.evvavio.interfaces.ISqlExecutor;
import com.evvavio.mapper.IBaseMapper;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.service.query.QueryWrapper;
import com.evvavio.service.query.SqlExecutor;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.ThreadLocalUserUtil;
import com.evvavio.util.sql.SqlBean;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InjectionPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;

/**
 * 远程服务客户端：T 的各 IService 调用经网关 app_gatewat_http 以 RPC（RpcController 的协议）发给托管 T 的服务，
 * 路径 /{project}/{version}/{module}/{bean}/rpc/...，module、bean 取自 T 的 @EvvavioTable(name="module_bean")（按第一个 _ 拆分）。
 * 请求头带当前线程的 token、menuCode、dirCode 与 permissions: true。远程返回 code 非 0 且非 -2 时抛 AppErrorException。
 * 作为原型 Bean 注入 @Autowired JoyaFeignService&lt;X&gt; 字段时，X 取自该字段；其他地方用 FeignFactory.make(X.class)。
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class JoyaFeignService<T extends BaseBean> implements IService<T> {

    /**
     * A private instance created with new rather than taken from Spring; it holds no per-call
     * state and its HttpClient is static.
     */
    private static final HttpRequestFeignService HTTP = new HttpRequestFeignService();

    private final Class<T> beanClass;

    /** 由注入点字段（或参数）的泛型得到 T */
    @Autowired
    public JoyaFeignService(InjectionPoint injectionPoint) {
        // as(JoyaFeignService.class) views the declared type as this class so generic index 0 is
        // T; for example, a field of type JoyaFeignService<User> yields User.class.
        this((null != injectionPoint.getField() ? ResolvableType.forField(injectionPoint.getField())
                : ResolvableType.forMethodParameter(injectionPoint.getMethodParameter()))
                .as(JoyaFeignService.class).resolveGeneric(0));
    }

    @SuppressWarnings("unchecked")
    public JoyaFeignService(Class<?> beanClass) {
        // Unchecked cast: nothing here checks that the class extends BaseBean.
        this.beanClass = (Class<T>) beanClass;
    }

    /**
     * Read from ApplicationContextHelp on every request, not cached, so each URL uses the value
     * current at that moment.
     */
    public String getAppGatewatHttp() {
        return ApplicationContextHelp.getAppGatewatHttp();
    }

    public String getProject() {
        return ApplicationContextHelp.getProject();
    }

    public String getVersion() {
        return ApplicationContextHelp.getVersion();
    }

    /**
     * GET 网关下本项目、版本的相对地址（如 /cms/approval_node_variables），params 作为查询参数，返回 Response 中的 result
     */
    public <R> R executeGetApi(String relativeUrl, Map<String, Object> params, TypeReference<R> type) {
        // No slash is inserted before relativeUrl, so it must start with one.
        StringBuilder url = new StringBuilder(getAppGatewatHttp() + "/" + getProject() + "/" + getVersion() + relativeUrl);
        if (null != params) {
            // If relativeUrl already has a query string, the first parameter joins with &; for
            // example /cms/x?a=1 with {b=2} gives /cms/x?a=1&b=2.
            String sep = relativeUrl.contains("?") ? "&" : "?";
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Null values are skipped, and sep switches to & only after a pair is appended.
                if (null != e.getValue()) {
                    // Keys and values are URL-encoded as UTF-8, so a space becomes +.
                    url.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue().toString()));
                    sep = "&";
                }
            }
        }
        // Unwraps result, but unlike rpc it does not check the envelope's code.
        return HTTP.get4url(url.toString(), getHeaders(), type, true);
    }

    @Override
    public Class<T> getBeanClass() {
        return beanClass;
    }

    @Override
    public IQueryWrapper<T> getQuery() {
        return new QueryWrapper<>(this);
    }

    @Override
    public T getById(String id) {
        // Sends only id and getOne to rpc/one, with no conditions; a code -2 reply gives null.
        QueryRpcBody body = new QueryRpcBody();
        body.setMethodName(RpcMethodName.getOne);
        body.setId(id);
        return toBean(rpc("one", body));
    }

    @Override
    public T getOne(List<ConditionGroup> andConditionGroupList, List<ConditionGroup> orConditionGroupList,
                    GroupByCondition groupByCondition, QueryFilter queryFilter, Integer page, Integer pager) {
        // Unlike getTotal, page and pager are passed through to the remote side.
        return toBean(rpc("one", query(RpcMethodName.getOne, andConditionGroupList, orConditionGroupList,
                groupByCondition, queryFilter, page, pager)));
    }

    @Override
    public Integer getTotal(List<ConditionGroup> andConditionGroupList, List<ConditionGroup> orConditionGroupList,
                            GroupByCondition groupByCondition, QueryFilter queryFilter) {
        // page and pager are sent as null because a count has no paging.
        return toInteger(rpc("total", query(RpcMethodName.getTotal, andConditionGroupList, orConditionGroupList,
                groupByCondition, queryFilter, null, null)));
    }

    @Override
    public List<T> getList(List<ConditionGroup> andConditionGroupList, List<ConditionGroup> orConditionGroupList,
                           GroupByCondition groupByCondition, QueryFilter queryFilter, Integer page, Integer pager) {
        Object result = rpc("list", query(RpcMethodName.getList, andConditionGroupList, orConditionGroupList,
                groupByCondition, queryFilter, page, pager));
        // Round-trips through text so fastjson builds each element as beanClass from the untyped
        // JSON; a -2 reply gives null, not an empty list.
        return null == result ? null : JSON.parseArray(JSON.toJSONString(result), beanClass);
    }

    @Override
    public Integer getTotal(Integer page, Integer pager, Set<String> filters, List<LeftJoinCondition> joinConditionList,
                            List<ConditionGroup> andConditionGroup, List<ConditionGroup> orConditionGroup,
                            List<ConditionGroup> havingConditionGroup, Map<String, String> aliasMap, List<String> groupby,
                            List<String> aggfun, List<String> groupAlias, List<String> groupSortby, String[] lazys,
                            String cascade, Boolean ignorePermissions) {
        // Same body as the long getList, minus sortby and ignores, sent to rpc/query/total.
        QueryRpcBody body = query(RpcMethodName.queryTotal, page, pager, filters, joinConditionList, andConditionGroup,
                orConditionGroup, havingConditionGroup, aliasMap, groupby, aggfun, groupAlias, groupSortby, lazys,
                cascade, ignorePermissions);
        return toInteger(rpc("query/total", body));
    }

    @Override
    public <I extends BaseBean> List<JSONObject> getList(String[] sortby, Integer page, Integer pager, Set<String> filters,
                                                         List<LeftJoinCondition> joinConditionList,
                                                         List<ConditionGroup> andConditionGroup,
                                                         List<ConditionGroup> orConditionGroup,
                                                         List<ConditionGroup> havingConditionGroup,
                                                         Map<String, String> aliasMap, List<String> groupby,
                                                         List<String> aggfun, List<String> groupAlias,
                                                         List<String> groupSortby, String[] lazys, String[] ignores,
                                                         String cascade, Boolean ignorePermissions) {
        QueryRpcBody body = query(RpcMethodName.queryList, page, pager, filters, joinConditionList, andConditionGroup,
                orConditionGroup, havingConditionGroup, aliasMap, groupby, aggfun, groupAlias, groupSortby, lazys,
                cascade, ignorePermissions);
        // Only the list form carries sortby and ignores, so they are set after the shared builder
        // runs.
        body.setSortbyAttay(sortby);
        // Duplicates collapse into the set, e.g. [a, a, b] becomes {a, b}; null stays null.
        body.setIgnores(null == ignores ? null : new HashSet<>(Arrays.asList(ignores)));
        Object result = rpc("query/list", body);
        // Rows stay JSONObject rather than beanClass, keeping whatever columns the remote query
        // returns.
        return null == result ? null : JSON.parseArray(JSON.toJSONString(result), JSONObject.class);
    }

    /** 添加一个对象，返回远程保存后的对象 */
    public T add(T bean) {
        AddRpcBody body = new AddRpcBody();
        body.setMethodName(RpcMethodName.add);
        // cascades are sent in their own field next to the serialized bean.
        body.setJson((JSONObject) JSON.toJSON(bean));
        body.setCascades(bean.getCascades());
        // Returns the object as saved remotely, or null on a -2 reply.
        return toBean(rpc("add", body));
    }

    @Override
    public T add(String id, T bean) {
        // A null id keeps whatever id the bean already has.
        if (null != id) {
            bean.setId(id);
        }
        return add(bean);
    }

    @Override
    public void add(List<T> list) {
        AddRpcBody body = new AddRpcBody();
        body.setMethodName(RpcMethodName.add);
        // Batch adds reuse the add op with jsonArray; cascades are not sent and the result is
        // ignored.
        body.setJsonArray((JSONArray) JSON.toJSON(list));
        rpc("add", body);
    }

    /** 按 id 修改：远程返回修改后的对象，数据无变化（code -2）时返回 0 */
    @Override
    public Integer update(String id, T bean) {
        // Sets the id on the bean first so that json.id matches body.id.
        bean.setId(id);
        UpdateRpcBody body = new UpdateRpcBody();
        body.setMethodName(RpcMethodName.update);
        body.setId(id);
        body.setJson((JSONObject) JSON.toJSON(bean));
        // Any non-null result counts as 1; a -2 reply, or code 0 with no result, gives 0.
        return null == rpc("update", body) ? 0 : 1;
    }

    @Override
    public Integer update(T bean) {
        return update(bean.getId(), bean);
    }

    @Override
    public Integer updateBy(List<WhereCondition> conditions, T bean) {
        UpdateRpcBody body = new UpdateRpcBody();
        body.setMethodName(RpcMethodName.update);
        // No id is set, so the remote side takes the condition path and returns a count.
        body.setWhereConditionList(conditions);
        body.setJson((JSONObject) JSON.toJSON(bean));
        return toInteger(rpc("update", body));
    }

    @Override
    public Integer delete(String id, T bean) {
        DelRpcBody body = new DelRpcBody();
        body.setMethodName(RpcMethodName.delete);
        body.setId(id);
        // bean is optional; null sends no json.
        body.setJson(null == bean ? null : (JSONObject) JSON.toJSON(bean));
        return toInteger(rpc("del", body));
    }

    @Override
    public Integer deleteBy(List<WhereCondition> conditions) {
        return deleteBy(conditions, null);
    }

    @Override
    public Integer deleteBy(List<WhereCondition> conditions, T bean) {
        DelRpcBody body = new DelRpcBody();
        // The list goes in whereConditionList, which the remote side folds into one AND group.
        body.setWhereConditionList(conditions);
        return deleteBy(body, bean);
    }

    @Override
    public Integer deleteBy(WhereCondition condition, T bean) {
        DelRpcBody body = new DelRpcBody();
        // A single condition goes in whereCondition and is folded into the same AND group as a
        // list would be.
        body.setWhereCondition(condition);
        return deleteBy(body, bean);
    }

    /** 远程执行 SQL：rpc/sql/update|delete|insert|select，sqlBean = {"sql":..., 参数...} */
    @Override
    public ISqlExecutor getSqlExecutor() {
        // SqlExecutor gets a mapper whose four operations each POST to rpc/sql/{op} through this
        // instance.
        return new SqlExecutor(new IExcuteMapper() {
            @Override
            public Integer excuteUpdate(SqlBean sqlBean) {
                return toInteger(sql("update", RpcMethodName.excuteUpdate, sqlBean));
            }

            @Override
            public Integer excuteDelete(SqlBean sqlBean) {
                return toInteger(sql("delete", RpcMethodName.excuteDelete, sqlBean));
            }

            @Override
            public void excuteInsert(SqlBean sqlBean) {
                sql("insert", RpcMethodName.excuteInsert, sqlBean);
            }

            @Override
            public List<JSONObject> excuteSelect(SqlBean sqlBean) {
                Object result = sql("select", RpcMethodName.excuteSelect, sqlBean);
                // Rows are parsed as JSONObject; a -2 reply gives null.
                return null == result ? null : JSON.parseArray(JSON.toJSONString(result), JSONObject.class);
            }
        });
    }

    /** 远程服务没有本地 Mapper */
    @Override
    public IBaseMapper<T> getMapper() {
        // Any caller that needs a local mapper fails here with UnsupportedOperationException.
        throw new UnsupportedOperationException("远程服务 " + beanClass + " 没有本地 Mapper");
    }

    private Integer deleteBy(DelRpcBody body, T bean) {
        // methodName is set here, so both public deleteBy overloads send deleteBy whatever the
        // condition's shape.
        body.setMethodName(RpcMethodName.deleteBy);
        body.setJson(null == bean ? null : (JSONObject) JSON.toJSON(bean));
        return toInteger(rpc("del", body));
    }

    private Object sql(String op, RpcMethodName methodName, SqlBean sqlBean) {
        JSONObject json = new JSONObject();
        // Parameters are copied before sql is put, so a parameter named sql is overwritten by the
        // statement text.
        if (null != sqlBean.getParams()) {
            json.putAll(sqlBean.getParams());
        }
        json.put("sql", sqlBean.getSql());
        SqlRpcBody body = new SqlRpcBody();
        body.setMethodName(methodName);
        body.setSqlBean(json);
        return rpc("sql/" + op, body);
    }

    private QueryRpcBody query(RpcMethodName methodName, List<ConditionGroup> andConditionGroupList,
                               List<ConditionGroup> orConditionGroupList, GroupByCondition groupByCondition,
                               QueryFilter queryFilter, Integer page, Integer pager) {
        QueryRpcBody body = new QueryRpcBody();
        body.setMethodName(methodName);
        // AND groups travel in the base class's conditionGroupList, OR groups in the query body's
        // own field.
        body.setConditionGroupList(andConditionGroupList);
        body.setOrConditionGroupList(orConditionGroupList);
        body.setGroupByCondition(groupByCondition);
        body.setQueryFilter(queryFilter);
        body.setPage(page);
        body.setPager(pager);
        return body;
    }

    private QueryRpcBody query(RpcMethodName methodName, Integer page, Integer pager, Set<String> filters,
                               List<LeftJoinCondition> joinConditionList, List<ConditionGroup> andConditionGroup,
                               List<ConditionGroup> orConditionGroup, List<ConditionGroup> havingConditionGroup,
                               Map<String, String> aliasMap, List<String> groupby, List<String> aggfun,
                               List<String> groupAlias, List<String> groupSortby, String[] lazys, String cascade,
                               Boolean ignorePermissions) {
        // groupByCondition and queryFilter stay null; the long form carries grouping and filtering
        // as separate lists.
        QueryRpcBody body = query(methodName, andConditionGroup, orConditionGroup, null, null, page, pager);
        body.setFilters(filters);
        body.setJoinConditionList(joinConditionList);
        // The having groups ride in groupByConditionGroupList.
        body.setGroupByConditionGroupList(havingConditionGroup);
        body.setAliasMap(aliasMap);
        body.setGroupby(groupby);
        body.setAggfun(aggfun);
        body.setGroupAlias(groupAlias);
        body.setGroupSortby(groupSortby);
        body.setLazys(lazys);
        body.setCascade(cascade);
        body.setIgnorePermissions(ignorePermissions);
        return body;
    }

    /**
     * POST 到 T 所在服务的 rpc/{op}，返回 Response 的 result；code -2（数据无变化等提示）返回 null
     */
    private Object rpc(String op, RpcBody body) {
        // Example: project p, version v1 and table cms_user give gateway + /p/v1/cms/user/rpc/one.
        String url = getAppGatewatHttp() + "/" + getProject() + "/" + getVersion() + "/" + getModuleBeanPath() + "/rpc/" + op;
        // The whole envelope is parsed as JSONObject; non-2xx replies and connection errors have
        // already thrown RuntimeException in HTTP.
        JSONObject response = HTTP.post4url(url, body, getHeaders(), new TypeReference<JSONObject>() {
        });
        // An empty body parses to null, which leaves code null and is treated as a failure.
        Integer code = null == response ? null : response.getInteger("code");
        // Only codes 0 and -2 are accepted; for example -1 throws with the remote message.
        if (null == code || (0 != code && -2 != code)) {
            throw new AppErrorException("远程调用失败[" + url + "]: " + (null == response ? null : response.getString("message")));
        }
        // -2 becomes null, which callers map to 0 or to a null result.
        return 0 == code ? response.get("result") : null;
    }

    private String getModuleBeanPath() {
        EvvavioTable table = null == beanClass ? null : beanClass.getAnnotation(EvvavioTable.class);
        // indexOf finds the first underscore, so cms_query_api splits into module cms and bean
        // query_api.
        int index = null == table ? -1 : table.name().indexOf('_');
        if (index == -1) {
            // A null beanClass, a missing annotation or a name with no underscore all end here.
            throw new AppErrorException("远程调用对象 " + beanClass + " 缺少 @EvvavioTable(name=\"module_bean\")");
        }
        return table.name().substring(0, index) + "/" + table.name().substring(index + 1);
    }

    private Map<String, Object> getHeaders() {
        Map<String, Object> headers = new HashMap<>();
        // ThreadLocalUserUtil values may be null, and send then drops those headers.
        headers.put("token", ThreadLocalUserUtil.getCode("token"));
        headers.put("menuCode", ThreadLocalUserUtil.getCode("menuCode"));
        headers.put("dirCode", ThreadLocalUserUtil.getCode("dirCode"));
        // permissions is sent as true on every call.
        headers.put("permissions", "true");
        return headers;
    }

    private T toBean(Object result) {
        // JSON.toJSON turns the untyped result into JSON before toJavaObject builds beanClass;
        // null stays null.
        return null == result ? null : JSON.toJavaObject((JSON) JSON.toJSON(result), beanClass);
    }

    /** 数量结果；null（如 code -2）为 0 */
    private static Integer toInteger(Object result) {
        // Parses result.toString, so a JSON number 3 gives 3; non-integer text throws
        // NumberFormatException.
        return null == result ? 0 : Integer.valueOf(result.toString());
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
