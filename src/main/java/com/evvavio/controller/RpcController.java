/*
 * Exposes POST endpoints through which a remote caller can add, delete, update, read, count and
 * list records of the bean named by the module and bean path segments, or run a raw SQL statement
 * against that bean's service. Every handler reads methodName from the body and switches on it;
 * exactly one enum constant is accepted per endpoint, and any other value falls through to an
 * AppErrorException. Most handlers delegate to the injected ApiController, while deleteBy,
 * query/total, query/list and the sql endpoints fetch a BaseController and call its service or SQL
 * executor directly. getRpcBodyConditionGroup merges the body's loose conditions into one
 * ConditionGroup list for update, one, total and list.
 */
package com.evvavio.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.annotation.path.PathHandler;
import com.evvavio.exception.AppErrorException;
import com.evvavio.feign.enums.RpcMethodName;
import com.evvavio.feign.model.AddRpcBody;
import com.evvavio.feign.model.DelRpcBody;
import com.evvavio.feign.model.QueryRpcBody;
import com.evvavio.feign.model.RpcBody;
import com.evvavio.feign.model.SqlRpcBody;
import com.evvavio.feign.model.UpdateRpcBody;
import com.evvavio.interfaces.ISqlExecutor;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.model.sql.UpdateCheck;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.model.web.Response;
import com.evvavio.model.web.ResponseFactory;
import com.evvavio.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 对外提供远程服务RPC调用
 * 提供feign客户端调用的接口
 */
@CrossOrigin
@RestController
@PathHandler(false)
public class RpcController<T extends BaseBean> {

    /**
     * Injected by Spring; every handler reaches the bean's controller, service, bean class or
     * generic CRUD operation through this one shared instance, so the controller itself holds no
     * state of its own.
     */
    @Autowired
    private ApiController<T> apiController;

    /**
     * 增加数据接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/add")
    public Response<?> rpcAdd(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody AddRpcBody rpcBody) throws Exception {

        // Switching on a null methodName throws NullPointerException before the unsupported-method
        // error can be raised, so callers must always set it.
        RpcMethodName methodName = rpcBody.getMethodName();

        // Passed as null to every add call below, so no update check is applied when adding over
        // RPC.
        UpdateCheck updateCheck = null;//不支持

        switch (methodName) {
            case add:
                JSONObject json = rpcBody.getJson();
                JSONArray jsonArray = rpcBody.getJsonArray();
                String[] cascades = rpcBody.getCascades();

                // A non-empty jsonArray wins over json, which is then ignored. Each element is
                // added in a separate call and its response discarded, so the batch answers with
                // null data rather than the added records. An exception on element i ends the
                // loop, leaving the elements after i unprocessed. An empty or null array falls
                // back to adding the single json object.
                if(null != jsonArray && jsonArray.size()>0){
                    //批量
                    for (int i = 0; i < jsonArray.size(); i++) {
                        apiController.add(project, version, module, bean, updateCheck, cascades, jsonArray.getJSONObject(i));
                    }
                    return ResponseFactory.makeSuccess(null);
                }else{
                    //单个
                    return apiController.add(project, version, module, bean, updateCheck, cascades, json);
                }
        }
        // Reached for every methodName other than add, because the only case always returns.
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 数据删除接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/del")
    public Response<?> rpcDel(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody DelRpcBody rpcBody) {
        RpcMethodName methodName = rpcBody.getMethodName();
        switch (methodName) {
            case delete:
                // Deletes one record by id; cascades and delChildren are passed as null, so
                // neither option can be requested over RPC.
                String        id           = rpcBody.getId();
                String[]      cascades     = null;//不支持
                Boolean       delChildren = null;//不支持
                JSONObject json = rpcBody.getJson();
                return apiController.delete(project, version, module, bean, id, cascades, delChildren, json);
            case deleteBy:
                // Unlike the query and sql handlers, which call getController, this branch looks
                // the controller up through getApiController.
                BaseController<T> controller = apiController.getApiController(module,bean);

                WhereCondition whereCondition = rpcBody.getWhereCondition();
                List<WhereCondition> whereConditionList = rpcBody.getWhereConditionList();
                JSONObject json1 = rpcBody.getJson();
                // Starts at 0 so that a body with neither whereCondition nor whereConditionList
                // deletes nothing and still returns success with a total of 0.
                Integer total = 0;
                // whereCondition takes precedence: when it is set, whereConditionList is ignored
                // even if present. In both branches the body's json is first turned into an
                // instance of the bean class and handed to the service together with the
                // conditions.
                if(null != whereCondition){
                    total = controller.getService().deleteBy(whereCondition, JsonUtil.toBean(json1, apiController.getBeanClass(module,bean)));
                }else if(null != whereConditionList){
                    total = controller.getService().deleteBy(whereConditionList, JsonUtil.toBean(json1, apiController.getBeanClass(module,bean)));
                }

                // The response data is the number of rows the service reports as deleted.
                return ResponseFactory.makeSuccess(total);
        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 数据更新接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/update")
    public Response<?> rpcUpdate(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody UpdateRpcBody rpcBody) throws Exception {
        // All values are read before the switch, and cascades and updateNull stay null, so neither
        // option is available to RPC callers.
        RpcMethodName methodName = rpcBody.getMethodName();
        String id = rpcBody.getId();
        String[] cascades = null;//不支持
        Boolean updateNull = null;//不支持
        JSONObject json = rpcBody.getJson();
        switch (methodName) {
            case update:
                // A non-null id selects a single-record update. Otherwise the record set is chosen
                // by the merged condition groups, and updateBy is called with null as its sixth
                // argument. An empty merged list is still passed on, and what that matches is
                // decided inside updateBy.
                if(null != id){
                    return apiController.update(project, version, module, bean, id, cascades, updateNull, json);
                }else{
                    List<ConditionGroup> conditionGroups = getRpcBodyConditionGroup(rpcBody);
                    return apiController.updateBy(project, version, module, bean, conditionGroups, null, json);
                }
        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 数据查询接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/one")
    public Response<?> rpcOne(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody QueryRpcBody rpcBody) throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();
        switch (methodName) {
            case getOne:
                // Only the AND-side conditions go through the merge helper; the OR groups,
                // group-by, filter and paging values are passed through exactly as the body
                // supplies them.
                List<ConditionGroup> conditionGroupList = getRpcBodyConditionGroup(rpcBody);
                List<ConditionGroup> orConditionGroupList = rpcBody.getOrConditionGroupList();
                GroupByCondition groupByCondition = rpcBody.getGroupByCondition();
                QueryFilter queryFilter = rpcBody.getQueryFilter();
                Integer page = rpcBody.getPage();
                Integer pager = rpcBody.getPager();

                String id = rpcBody.getId();

                // When an id is present, getById receives it in addition to all the query values;
                // without one, getOne picks the record from the conditions alone. Neither call
                // receives the version path segment.
                if(null != id){
                   return apiController.getById(project,module,bean,conditionGroupList,orConditionGroupList,groupByCondition,queryFilter,page,pager,id);
                }else{
                  return apiController.getOne(project,module,bean,conditionGroupList,orConditionGroupList,groupByCondition,queryFilter,page,pager);
                }
        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 数据统计接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/total")
    public Response<?> rpcTotal(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody QueryRpcBody rpcBody) throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();
        // These values are read before the switch, so the merge helper runs even when methodName
        // turns out to be unsupported and the request is rejected.
        List<ConditionGroup> conditionGroupList = getRpcBodyConditionGroup(rpcBody);
        List<ConditionGroup> orConditionGroupList = rpcBody.getOrConditionGroupList();
        GroupByCondition groupByCondition = rpcBody.getGroupByCondition();
        QueryFilter queryFilter = rpcBody.getQueryFilter();
        Integer page = rpcBody.getPage();
        Integer pager = rpcBody.getPager();
        switch (methodName) {
            case getTotal:
                return apiController.getTotal(project,module,bean,conditionGroupList,orConditionGroupList,groupByCondition,queryFilter,page,pager);
        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 数据查询接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/list")
    public Response<?> rpcList(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody QueryRpcBody rpcBody) throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();
        // Same preparation as rpc/total, but the matching getList call returns the records
        // themselves instead of a count.
        List<ConditionGroup> conditionGroupList = getRpcBodyConditionGroup(rpcBody);
        List<ConditionGroup> orConditionGroupList = rpcBody.getOrConditionGroupList();
        GroupByCondition groupByCondition = rpcBody.getGroupByCondition();
        QueryFilter queryFilter = rpcBody.getQueryFilter();
        Integer page = rpcBody.getPage();
        Integer pager = rpcBody.getPager();
        switch (methodName) {
            case getList:
                return apiController.getList(project,module,bean,conditionGroupList,orConditionGroupList,groupByCondition,queryFilter,page,pager);
        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 统计查询接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/query/total")
    public Response<?> rpcQueryTotal(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody QueryRpcBody rpcBody) throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();

        switch (methodName) {
            case queryTotal:
                // Every option starts as null and is then filled directly from the body, so any
                // field the caller leaves out reaches the service as null.
                List<ConditionGroup> conditionGroupList = null;
                List<ConditionGroup> orConditionGroupList = null;
                Integer page = null;
                Integer pager = null;
                Set<String> filters = null;
                List<String> groupby = null;
                List<String> aggfun = null;
                List<String> groupAlias = null;
                List<String> groupSortby = null;
                String[] lazys = null;
                String cascade = null;
                Boolean ignorePermissions = null;
                Map<String, String> aliasMap = null;
                List<ConditionGroup> groupByConditionGroupList = null;
                List<LeftJoinCondition> joinConditionList = null;
                page = rpcBody.getPage();
                pager = rpcBody.getPager();
                filters = rpcBody.getFilters();
                joinConditionList = rpcBody.getJoinConditionList();
                // Here the body's conditionGroupList is used as is: whereCondition,
                // whereConditionList and conditionGroup are not merged in, unlike on the rpc/total
                // endpoint.
                conditionGroupList = rpcBody.getConditionGroupList();
                orConditionGroupList = rpcBody.getOrConditionGroupList();
                groupByConditionGroupList = rpcBody.getGroupByConditionGroupList();
                aliasMap = rpcBody.getAliasMap();
                groupby = rpcBody.getGroupby();
                aggfun = rpcBody.getAggfun();
                groupAlias = rpcBody.getGroupAlias();
                groupSortby = rpcBody.getGroupSortby();
                lazys = rpcBody.getLazys();
                cascade = rpcBody.getCascade();
                ignorePermissions = rpcBody.getIgnorePermissions();
                // Calls the service directly, bypassing ApiController; the project and version
                // path segments are not used by this handler.
                BaseController<T> controller = apiController.getController(module, bean);
                Integer total = controller.getService().getTotal(page, pager, filters, joinConditionList, conditionGroupList, orConditionGroupList, groupByConditionGroupList, aliasMap, groupby, aggfun, groupAlias, groupSortby, lazys, cascade, ignorePermissions);

                // The response data is the count returned by the service.
                return ResponseFactory.makeSuccess(total);
        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 列表查询接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/query/list")
    public Response<?> rpcQueryList(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody QueryRpcBody rpcBody) throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();

        switch (methodName) {
            case queryList:
                List<ConditionGroup> conditionGroupList = null;
                List<ConditionGroup> orConditionGroupList = null;
                Integer page = null;
                Integer pager = null;
                String[] sortbyArray = null;
                Set<String> filters = null;
                List<String> groupby = null;
                List<String> aggfun = null;
                List<String> groupAlias = null;
                List<String> groupSortby = null;
                String[] lazys = null;
                String cascade = null;
                Boolean ignorePermissions = null;
                Map<String, String> aliasMap = null;
                List<ConditionGroup> groupByConditionGroupList = null;
                List<LeftJoinCondition> joinConditionList = null;

                page = rpcBody.getPage();
                pager = rpcBody.getPager();
                // The sort keys are read from the body's getSortbyAttay accessor and passed as the
                // first argument of the service getList call.
                sortbyArray = rpcBody.getSortbyAttay();
                filters = rpcBody.getFilters();
                joinConditionList = rpcBody.getJoinConditionList();
                conditionGroupList = rpcBody.getConditionGroupList();
                orConditionGroupList = rpcBody.getOrConditionGroupList();
                groupByConditionGroupList = rpcBody.getGroupByConditionGroupList();
                aliasMap = rpcBody.getAliasMap();
                groupby = rpcBody.getGroupby();
                aggfun = rpcBody.getAggfun();
                groupAlias = rpcBody.getGroupAlias();
                groupSortby = rpcBody.getGroupSortby();
                lazys = rpcBody.getLazys();
                cascade = rpcBody.getCascade();
                ignorePermissions = rpcBody.getIgnorePermissions();
                Set<String> ignores = rpcBody.getIgnores();
                String[] ignoresArray = null;
                // A null ignores set stays a null array; otherwise the set's elements are copied
                // into an array in the set's iteration order.
                if(null != ignores){
                    ignoresArray = ignores.toArray(new String[0]);
                }
                BaseController<T> controller = apiController.getController(module, bean);
                List<JSONObject> list = controller.getService().getList(sortbyArray,page, pager, filters, joinConditionList, conditionGroupList, orConditionGroupList, groupByConditionGroupList, aliasMap, groupby, aggfun, groupAlias, groupSortby, lazys,ignoresArray, cascade, ignorePermissions);

                // The service returns plain JSON rows; converting them with the controller's bean
                // class gives the caller typed beans instead of raw maps.
                Class<?> beanClass = controller.getBeanClass();
                List<?> beanList = JsonUtil.toBeanList(list, beanClass);
                return ResponseFactory.makeSuccess(beanList);
        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 标准的update sql调用接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/sql/update")
    public Response<?> rpcSqlExcuteUpdate(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody SqlRpcBody rpcBody)throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();
        switch (methodName) {
            case excuteUpdate:
                // The sql entry is removed from sqlBean, so the JSON that reaches the executor
                // holds only the remaining entries. A missing sql key yields null, and
                // sql.toString() then throws NullPointerException; a null sqlBean fails at the
                // remove call.
                JSONObject json = rpcBody.getSqlBean();
                Object sql = json.remove("sql");
                ISqlExecutor sqlExecutor = apiController.getController(module, bean).getService().getSqlExecutor();
                // The response data is the count returned by excuteUpdate.
                Integer total = sqlExecutor.excuteUpdate(sql.toString(),json);

                return ResponseFactory.makeSuccess(total);

        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 标准的delete sql调用接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/sql/delete")
    public Response<?> rpcSqlExcuteDelete(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody SqlRpcBody rpcBody)throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();
        switch (methodName) {
            case excuteDelete:
                JSONObject json = rpcBody.getSqlBean();
                Object sql = json.remove("sql");
                ISqlExecutor sqlExecutor = apiController.getController(module, bean).getService().getSqlExecutor();
                // Same split of statement and remaining entries as the update endpoint; the
                // response data is the count from excuteDelete.
                Integer total = sqlExecutor.excuteDelete(sql.toString(),json);

                return ResponseFactory.makeSuccess(total);

        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 标准的insert sql调用接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/sql/insert")
    public Response<?> rpcSqlExcuteInsert(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody SqlRpcBody rpcBody)throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();
        switch (methodName) {
            case excuteInsert:
                JSONObject json = rpcBody.getSqlBean();
                Object sql = json.remove("sql");
                ISqlExecutor sqlExecutor = apiController.getController(module, bean).getService().getSqlExecutor();
                // excuteInsert's result is not read, so this endpoint always answers success with
                // null data once the call returns without an exception.
                sqlExecutor.excuteInsert(sql.toString(),json);

                return ResponseFactory.makeSuccess(null);

        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 标准的select sql调用接口
     */
    @PostMapping("/{project}/{version}/{module}/{bean}/rpc/sql/select")
    public Response<?> rpcSqlExcuteSelect(@PathVariable String project, @PathVariable String version, @PathVariable String module, @PathVariable String bean, @RequestBody SqlRpcBody rpcBody)throws Exception {
        RpcMethodName methodName = rpcBody.getMethodName();
        switch (methodName) {
            case excuteSelect:
                JSONObject json = rpcBody.getSqlBean();
                Object sql = json.remove("sql");
                ISqlExecutor sqlExecutor = apiController.getController(module, bean).getService().getSqlExecutor();
                // The select result is converted with listJson, so rows are returned as JSON
                // objects, not as instances of the bean class.
                List<JSONObject> list = sqlExecutor.excuteSelect( sql.toString(),json).listJson();

                return ResponseFactory.makeSuccess(list);

        }
        throw new AppErrorException(" 不支持的远程调用方法["+methodName+"],请确认后再试试");
    }

    /**
     * 获取统一的ConditionGroup,方便批量操作
     */
    private List<ConditionGroup> getRpcBodyConditionGroup(RpcBody rpcBody){
        // Accepts four independent sources of conditions from the body and always returns a
        // non-null list, empty when the body supplies none of them.
        List<ConditionGroup> conditionGroupList = rpcBody.getConditionGroupList();
        WhereCondition whereCondition = rpcBody.getWhereCondition();
        List<WhereCondition> whereConditionList = rpcBody.getWhereConditionList();
        ConditionGroup conditionGroup = rpcBody.getConditionGroup();
        if(null == conditionGroupList){
            conditionGroupList = new ArrayList<>();
        }
        // Loose conditions are put into the body's conditionGroup when one exists, otherwise into
        // a new AndAndConditionGroup. Example: whereCondition A and whereConditionList [B, C] with
        // no group give a new AndAndConditionGroup holding A, B, C in that order.
        if(null != whereCondition || null != whereConditionList){
            if(null == conditionGroup){
                conditionGroup = new AndAndConditionGroup();
            }
            if(null != whereCondition) {
                conditionGroup.addCondition(whereCondition);
            }
            if(null != whereConditionList){
                for (WhereCondition w : whereConditionList) {
                    conditionGroup.addCondition(w);
                }
            }
        }

        // The merged group is appended after any groups the body already listed. In the example
        // above, a body conditionGroupList [G1] becomes [G1, group(A, B, C)]. A conditionGroup
        // sent without loose conditions is appended unchanged.
        if(null != conditionGroup) {
            conditionGroupList.add(conditionGroup);
        }

        return conditionGroupList;
    }

    private AddRpcBody initAddRpcBody(AddRpcBody rpcBody){
        return rpcBody;
    }
    private DelRpcBody initDelRpcBody(DelRpcBody rpcBody){
        return rpcBody;
    }
    private UpdateRpcBody initUpdateRpcBody(UpdateRpcBody rpcBody){
        return rpcBody;
    }
    private QueryRpcBody initQueryRpcBody(QueryRpcBody rpcBody){
        return rpcBody;
    }
}
