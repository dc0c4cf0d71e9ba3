/*
 * Exposes generic REST endpoints for creating, updating, deleting, querying, tree navigation and
 * many-to-many links on any entity, choosing the target at run time from the module and bean path
 * segments. Each handler resolves a BaseController for the table name module_bean through
 * getApiController, or for a link table through getApiMappingController. It turns JSON bodies into
 * the entity class with JsonUtil.toBean, then delegates to that controller or to its service's
 * query wrapper. Most read handlers run callGetInvokeBefore before querying and pass the response
 * through callGetReturnBefore. The fk, eq and in routes append one extra AND group with
 * addCondition and forward to getOne or getList. No handler reads the project or version segments
 * except to forward them.
 */
package com.evvavio.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.annotation.log.Log;
import com.evvavio.annotation.path.PathHandler;
import com.evvavio.annotation.request.Frame;
import com.evvavio.annotation.request.GroupBy;
import com.evvavio.annotation.request.MustKeys;
import com.evvavio.annotation.request.ParamKeys;
import com.evvavio.annotation.request.Period;
import com.evvavio.annotation.request.SearchBy;
import com.evvavio.annotation.request.ShouldKeys;
import com.evvavio.cores.auth.annotation.Auth;
import com.evvavio.exception.AppErrorException;
import com.evvavio.interfaces.IQueryWrapper;
import com.evvavio.interfaces.IService;
import com.evvavio.model.BaseBean;
import com.evvavio.model.TreeBean;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.InCondition;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.model.sql.UpdateCheck;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.model.web.Response;
import com.evvavio.model.web.ResponseFactory;
import com.evvavio.model.web.TimeFrame;
import com.evvavio.model.web.TimePeriod;
import com.evvavio.poi.excel.model.ExcelTitle;
import com.evvavio.poi.excel.util.EvvavioPoiUtil;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.MapperUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.SnowFlake;
import com.evvavio.util.TreeNodeUtil;
import com.evvavio.util.sql.annotation.EvvavioColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@PathHandler(false)
public class ApiController<T extends BaseBean> {

    /**
     * Runs preDelete on this single body first. It then copies a projectId header into the body
     * when the body lacks one, builds the entity, gives it a SnowFlake id if none was sent, and
     * attaches the cascades parameter. Finally it calls controller.add and passes the response
     * through callGetReturnBefore. adds calls this method once per element with updateCheck set to
     * null, so that path skips the pre-deletion here.
     */
    @PostMapping("/{project}/{version}/{module}/{bean}")
    @Auth
    @Log("添加${bean}")
    public Response<?> add(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                           @PathVariable String bean, @com.evvavio.annotation.request.UpdateCheck UpdateCheck updateCheck, @RequestParam(required = false) String[] cascades,
                           @RequestBody JSONObject json) throws Exception {
        // The same request object is read for the projectId header and passed to controller.add
        // and callGetReturnBefore, so all three see one request.
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        // getApiController throws AppErrorException when no controller is registered for
        // module_bean. getBeanClass below returns null instead of throwing, so the controller
        // lookup is the one that rejects unknown paths.
        BaseController<T> controller = getApiController(module, bean);
        Class<T> beanClass = getBeanClass(module, bean);
        // The body is wrapped in a one-element list so the same preDelete logic serves both add
        // and adds. Any rows matching the preDelete keys are removed before the new entity is
        // inserted.
        preDelete(module, bean, updateCheck, Collections.singletonList(json));
        
        // The body value takes precedence. The header is copied only when the body has no
        // projectId or an explicit null. For example, body {"name":"a"} with header projectId=p1
        // becomes {"name":"a","projectId":"p1"}, while body {"projectId":"p2"} keeps p2.
        String jsonProjectId = json.getString("projectId");
        String headerProjectId = request.getHeader("projectId");

        if (null == jsonProjectId && null != headerProjectId) {
            json.put("projectId", headerProjectId);
        }

        // Conversion happens after the header merge so that the projectId taken from the header
        // reaches the entity.
        T t = JsonUtil.toBean(json, beanClass);
        // A client-supplied id is kept as is. Only a missing id gets a new SnowFlake value, so the
        // id handed to controller.add is never null.
        if (null == t.getId()) {
            t.setId(SnowFlake.getNextId());
        }
        // cascades is null when the query parameter is absent, and that null is stored on the
        // entity unchanged.
        t.setCascades(cascades);

        // The id is passed separately from the entity even though the entity carries the same
        // value after the step above.
        Response<?> response = controller.add(request, t.getId(), t);
        return controller.callGetReturnBefore(request, response);
    }

    /**
     * Performs preDelete once against the whole list, then adds each element through add and
     * collects each element's result in request order. A null or empty body yields a success
     * response holding an empty list. An exception from any element stops the loop, so the
     * elements before it have already been passed to controller.add.
     */
    @PostMapping("/{project}/{version}/{module}/{bean}s")
    @Auth
    @Log("添加${bean}")
    public Response<?> adds(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                            @PathVariable String bean, @com.evvavio.annotation.request.UpdateCheck UpdateCheck updateCheck, @RequestParam(required = false) String[] cascades,
                            @RequestBody List<JSONObject> jsons) throws Exception {
        List<Object> added = new ArrayList<>();
        
        // preDelete is checked across all bodies at once, so every element must carry the same
        // value for each preDelete key. Otherwise the request fails before anything is added.
        preDelete(module, bean, updateCheck, jsons);
        
        if (null != jsons && jsons.size() > 0) {
            for (JSONObject json : jsons) {
                // updateCheck is passed as null on purpose. All elements share the same preDelete
                // values, so running the deletion again per element would remove rows inserted by
                // the earlier iterations.
                Response<?> response = add(project, version, module, bean, null, cascades, json);
                // Only the result part of each response is kept. Each element's response has
                // already gone through callGetReturnBefore inside add.
                added.add(response.getResult());
            }
        }
        return ResponseFactory.makeSuccess(added);
    }
    
    /**
     * Builds one equality condition per key listed in updateCheck.getPreDelete(), taking the value
     * from the bodies, and removes matching rows through the service's deleteBy. Every body must
     * hold a non-null value for every key, and all bodies must agree. For example, keys
     * {projectId} with bodies [{"projectId":"p1"},{"projectId":"p1"}] gives deleteBy([projectId =
     * p1]). A third body with "p2" throws instead. The method does nothing when updateCheck is
     * null or its key set is null or empty.
     */
    private void preDelete(String module, String bean, UpdateCheck updateCheck, List<JSONObject> jsons) {
        if (null != updateCheck) {
            // The controller is looked up only when a pre-deletion is requested, so a plain add
            // does not resolve it twice.
            BaseController<T> controller = getApiController(module, bean);
            Set<String> preDelete = updateCheck.getPreDelete();
            if (null != preDelete && preDelete.size() > 0) {
                Map<String, Object> valueMap = new HashMap<>();
                for(String key : preDelete) {
                    for (JSONObject json : jsons) {
                        Object value = json.get(key);
                        // A missing key and an explicit JSON null are rejected alike, because
                        // JSONObject.get returns null for both.
                        if (null == value) {
                            throw new AppErrorException("前置清除 preDelete 条件中的[" + key + "] 值 不能为null");
                        }
                        Object old = valueMap.get(key);
                        // Values are compared with equals, so the string "1" and the number 1
                        // count as two different values and raise this error.
                        if (null != old && !old.equals(value)) {
                            throw new AppErrorException("前置清除 preDelete 条件中的[" + key + "] 值 不能有多个值[" + old + "," + value + "]");
                        }
                        valueMap.put(key, value);
                    }
                }
                // valueMap stays empty only when the body list is empty. In that case no deleteBy
                // call is made even though keys were configured.
                if (valueMap.size() > 0) {
                    List<WhereCondition> cs = new ArrayList<>();
                    for(String key : valueMap.keySet()) {
                        cs.add(new EqCondition(key, valueMap.get(key)));
                    }
                    // Conditions come from a HashMap, so their order in the list does not follow
                    // the order of the preDelete set.
                    controller.getService().deleteBy(cs);
                }
            }
        }
    }

    /**
     * Deletes one row by path id. Any optional body is turned into the entity alongside id,
     * cascades and delChildren, so the controller receives both the id and a bean describing the
     * delete options.
     */
    @DeleteMapping("/{project}/{version}/{module}/{bean}/{id}")
    @Auth
    @Log("删除${bean}")
    public Response<?> delete(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                              @PathVariable String bean, @PathVariable String id, @RequestParam(required = false) String[] cascades,
                              @RequestParam(required = false) Boolean delChildren, @RequestBody(required = false) JSONObject json) {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        Class<T> beanClass = getBeanClass(module, bean);
        // A missing body is allowed by required = false. An empty object is used so the put calls
        // below always have a target.
        if (null == json) {
            json = new JSONObject();
        }
        // These puts run after the body is read, so a body "id", "cascades" or "delChildren" is
        // overwritten by the path and query values, even when those are null.
        json.put("id", id);
        json.put("cascades", cascades);
        json.put("delChildren", delChildren);
        T b = JsonUtil.toBean(json, beanClass);
        return controller.delete(request, id, b);
    }

    /**
     * Splits the path id on commas and deletes each piece separately with its own entity. The
     * result is the number of pieces tried, and the per-id responses are discarded. String.split
     * drops trailing empty strings, so "a,b," counts 2. An id of "a,,b" still passes an empty id
     * for the middle piece.
     */
    @DeleteMapping("/{project}/{version}/{module}/{bean}s/{id}")
    @Auth
    @Log("删除${bean}")
    public Response<?> deletes(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                              @PathVariable String bean, @PathVariable String id, @RequestParam(required = false) String[] cascades,
                              @RequestParam(required = false) Boolean delChildren) {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        Class<T> beanClass = getBeanClass(module, bean);
        String[] ids = id.split(",");
        if (null != ids) {
            for (String i : ids) {
                JSONObject json = new JSONObject();
                json.put("id", i);
                json.put("cascades", cascades);
                json.put("delChildren", delChildren);
                // A fresh entity is built for each id so the delete options are the same for every
                // piece and no state carries over between them.
                T b = JsonUtil.toBean(json, beanClass);
                controller.delete(request, i, b);
            }
        }
        return ResponseFactory.makeSuccess(ids.length);
    }


    /**
     * Bulk delete that takes the ids as a JSON array body instead of a comma list in the path.
     * Each id gets its own entity carrying cascades and delChildren. The returned count is the
     * array length, not a count of rows actually removed.
     */
    @DeleteMapping("/{project}/{version}/{module}/{bean}s")
    @Auth
    @Log("删除${bean}")
    public Response<?> delete(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                              @PathVariable String bean,
                              @RequestParam(required = false) String[] cascades,
                              @RequestParam(required = false) Boolean delChildren, @RequestBody String[] ids) {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        Class<T> beanClass = getBeanClass(module, bean);
        for (String id : ids) {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("cascades", cascades);
            json.put("delChildren", delChildren);
            T b = JsonUtil.toBean(json, beanClass);
            // The response of each single delete is not checked. An exception from any id stops
            // the loop after the earlier ids were passed to delete.
            controller.delete(request, id, b);
        }
        return ResponseFactory.makeSuccess(ids.length);
    }

    /**
     * Updates one row after checking that the body's "id" equals the path id as a string. It
     * attaches cascades, updateNull and the set of keys present in the body, then calls
     * controller.update. updateNull defaults to false when the parameter is absent.
     */
    @PutMapping("/{project}/{version}/{module}/{bean}/{id}")
    @Auth
    @Log("修改${bean}")
    public Response<?> update(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                              @PathVariable String bean, @PathVariable String id, @RequestParam(required = false) String[] cascades,
                              @RequestParam(required = false, defaultValue = "false") Boolean updateNull,
                              @RequestBody JSONObject json) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        Class<T> beanClass = getBeanClass(module, bean);
        T b = JsonUtil.toBean(json, beanClass);
        // fastjson's getString renders a numeric id as text, so PUT .../user/5 with {"id":5}
        // passes the check. A body with no "id" yields null and is rejected as a mismatch.
        String jsonId = json.getString("id");
        if (!id.equals(jsonId)) {
            throw new AppErrorException("参数与请求地址不匹配");
        }
        b.setCascades(cascades);
        b.setUpdateNull(updateNull);
        // A bean cannot tell a field the client omitted from one the client sent as null, so the
        // exact key set of the body is handed over alongside updateNull.
        b.setJsonKeys(json.keySet());
        return controller.update(request, id, b);
    }

    /**
     * Updates each list element through update, using the element's own "id" as the path id. The
     * mismatch check inside update therefore compares the id with itself. The result is the list
     * of per-element results in input order. A null or empty body yields an empty list.
     */
    @PutMapping("/{project}/{version}/{module}/{bean}s")
    @Auth
    @Log("修改${bean}")
    public Response<?> updates(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                               @PathVariable String bean, @RequestParam(required = false) String[] cascades,
                               @RequestParam(required = false, defaultValue = "false") Boolean updateNull,
                               @RequestBody List<JSONObject> list) throws Exception {

        List<Object> result = new ArrayList<>();
        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject json = list.get(i);
                String id = json.getString("id");
                // Elements are processed strictly in order, and the first element that throws ends
                // the loop and the request.
                Response<?> itemResponse = update(project, version, module, bean, id, cascades, updateNull, json);
                result.add(itemResponse.getResult());
            }
        }
        return ResponseFactory.makeSuccess(result);
    }

    /**
     * Applies the body's non-identifying fields to every row matching the first AND condition
     * group built from the request's search parameters, through service.updateBy. The response
     * holds the value updateBy returns, or -1 when no condition list was available and no update
     * ran.
     */
    @PutMapping("/{project}/{version}/{module}/{bean}s/by")
    @Auth
    @Log("修改${bean}")
    public Response<?> updateBy(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList,
                                @RequestBody JSONObject json) throws Exception {

        // -1 is the reply when there is no group list, the first group is null, or it has no
        // conditions. It lets a caller tell "nothing attempted" from an update that matched zero
        // rows.
        Integer total = -1;
        Class<T> beanClass = getBeanClass(module, bean);
        T b = JsonUtil.toBean(json, beanClass);

        BaseController<T> controller = getApiController(module, bean);
        if (null != conditionGroupList) {
            // Only the group at index 0 is used. Any further AND groups and the OR groups take no
            // part in this update.
            ConditionGroup group = conditionGroupList.get(0);
            if (null != group) {
                List<WhereCondition> conditions = group.getConditions();
                if (null != conditions) {
                    total = controller.getService().updateBy(conditions, b);
                }
            }
        }

        return ResponseFactory.makeSuccess(total);
    }

    /**
     * Updates a single column of one row. Only the value for the named field is copied into a new
     * body together with the path id, then update runs as usual. For example, PUT .../user/7/name
     * with {"name":"x","age":3} calls update with {"name":"x","id":"7"}, so age is not touched and
     * jsonKeys becomes {name, id}.
     */
    @PutMapping("/{project}/{version}/{module}/{bean}/{id}/{field}")
    @Auth
    @Log("修改${bean}")
    public Response<?> updateFiled(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                   @PathVariable String bean, @PathVariable String id, @PathVariable String field,
                                   @RequestParam(required = false) String[] cascades,
                                   @RequestParam(required = false, defaultValue = "false") Boolean updateNull,
                                   @RequestBody JSONObject json) throws Exception {
        // A key that is absent or holds null is rejected here. The original value, not this string
        // form, is what gets copied below.
        String value = json.getString(field);
        if (null == value) {
            throw new AppErrorException("缺少必要请求参数:" + field);
        }
        JSONObject updateJson = new JSONObject();
        updateJson.put(field, json.get(field));
        updateJson.put("id", id);

        return update(project, version, module, bean, id, cascades, updateNull, updateJson);
    }

    /**
     * Fetches one row by id. The id becomes an extra equality group so the request's other filters
     * still apply to the lookup. page and pager reach only the before-hook, because
     * controller.getById takes no paging arguments.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}/{id}")
    @Auth
    @Log("根据id查询${bean}")
    public Response<?> getById(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                               @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                               @PathVariable String id) throws Exception {

        HttpServletRequest request = ApplicationContextHelp.getRequest();

        BaseController<T> controller = getApiController(module, bean);
        String key = "id";
        String value = id;
        // addCondition appends to the resolved list in place, so the hook and getById below both
        // see the id condition.
        conditionGroupList = addCondition(conditionGroupList, new EqCondition(key, value));

        // The id is passed to the before-hook here. The other single-row routes pass null for it.
        controller.callGetInvokeBefore(request, id, conditionGroupList, orConditionGroupList, groupByCondition,
                queryFilter, page, pager);
        Response<?> response = controller.getById(request, id, conditionGroupList, orConditionGroupList, groupByCondition,
                queryFilter);
        return controller.callGetReturnBefore(request, response);
    }


    /**
     * Fetches one row matching the request's filters. It is the common target of getByEq and
     * getByIn and the fallback of getList. The before-hook sees the same lists the query uses, so
     * changes it makes to them take effect.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}")
    @Auth
    @Log("查询单个${bean}对象")
    public Response<?> getOne(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                              @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                              @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                              @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                              @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        // 在getOne 查询之前执行的方法
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<?> response = controller.getOne(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        return controller.callGetReturnBefore(request, response);
    }

    /**
     * Lists rows matching the request's filters. Since the route ends in {bean}s, a singular name
     * that itself ends in s, such as status, arrives as bean "statu". When no controller exists
     * for that stripped name, the catch restores "status" and answers with getOne instead of a
     * list.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s")
    @Auth
    @Log("查询${bean}列表")
    public Response<?> getList(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                               @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = null;
        try {
            // Only AppErrorException triggers the fallback. It is what getApiController throws for
            // an unknown controller, while other exceptions propagate unchanged.
            controller = getApiController(module, bean);
        } catch (AppErrorException e) {
            // 找不到对应控制器时，按 bean + "s" 作为单个对象查询
            bean = bean + "s";
            // The fallback's getOne runs its own before and return hooks, so they are not run a
            // second time here.
            return getOne(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        }
        // 在getList 查询之前执行的方法
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<?> response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        return controller.callGetReturnBefore(request, response);
    }

    @GetMapping("/{project}/{version}/{module}/{bean}s/dowload/excel")
    @Auth
    @Log("查询${bean}列表")
    public Response<?> getListDowload(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                      @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                      @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                      @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                      @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, HttpServletResponse response) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        Response<?> listResponse = getList(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        // The entity class is looked up with the bean name as received, not with the s-suffixed
        // name getList may have retried.
        Class<T> beanClass = getBeanClass(module, bean);
        String fileName = "";
        String sheetName = "";
        // 标题取实体 @EvvavioColumn 的 label，行为列表结果
        List<ExcelTitle> titles = new ArrayList<>();
        // Each annotated field becomes one column. Its heading is the annotation label, or the
        // Java field name when the label is empty, and its code is the field name used to read row
        // values.
        ReflectUtil.getFieldAnnotationMap(beanClass, EvvavioColumn.class).forEach((field, column) -> {
            ExcelTitle title = new ExcelTitle();
            title.setName(column.label().isEmpty() ? field.getName() : column.label());
            title.setCode(field.getName());
            titles.add(title);
        });
        List<JSONObject> data = new ArrayList<>();
        // The result is converted to a JSONArray so every row can be read as a JSONObject keyed by
        // field name. The loop also guards against a null array.
        JSONArray rows = JsonUtil.toJSONArray(listResponse.getResult());
        for (int i = 0; null != rows && i < rows.size(); i++) {
            data.add(rows.getJSONObject(i));
        }
        EvvavioPoiUtil.downloadExcel(request, response, fileName, sheetName, titles, data);
        return null;
    }


    /**
     * Filters by a foreign-key column named foreign + "_id". For example, .../user/fk/dept/9 adds
     * dept_id = 9. It then delegates to getList, so this singular route also returns a list.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}/fk/{foreign}/{id}")
    @Auth
    @Log("查询${bean}")
    public Response<?> getByFk(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                               @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                               @PathVariable String foreign, @PathVariable String id) throws Exception {
        String key = foreign + "_id";
        String value = id;
        conditionGroupList = addCondition(conditionGroupList, new EqCondition(key, value));
        return getList(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
    }


    /**
     * List form of the foreign-key lookup, with the same foreign + "_id" column rule. All hooks
     * run inside getList.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/fk/{foreign}/{id}")
    @Auth
    @Log("查询${bean}列表")
    public Response<?> getListByFk(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                   @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                   @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                   @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                   @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                                   @PathVariable String foreign, @PathVariable String id) throws Exception {

        String key = foreign + "_id";
        String value = id;
        conditionGroupList = addCondition(conditionGroupList, new EqCondition(key, value));

        return getList(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
    }

    /**
     * Adds an equality filter on an arbitrary column given in the path and returns a single row
     * through getOne. The key is used exactly as written in the URL.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}/eq/{key}/{value}")
    @Auth
    @Log("查询${bean}")
    public Response<?> getByEq(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                               @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                               @PathVariable String key, @PathVariable String value) throws Exception {
        conditionGroupList = addCondition(conditionGroupList, new EqCondition(key, value));

        return getOne(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
    }


    /**
     * List form of getByEq. The same path-given column equality is added before delegating to
     * getList.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/eq/{key}/{value}")
    @Auth
    @Log("查询${bean}列表")
    public Response<?> getListByEq(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                   @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                   @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                   @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                   @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                                   @PathVariable String key, @PathVariable String value) throws Exception {
        conditionGroupList = addCondition(conditionGroupList, new EqCondition(key, value));

        return getList(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
    }

    /**
     * Turns a comma-separated path value into an IN filter and returns a single row through
     * getOne. For example, .../user/in/id/1,2,3 becomes InCondition("id", ["1","2","3"]).
     */
    @GetMapping("/{project}/{version}/{module}/{bean}/in/{key}/{value}")
    @Auth
    @Log("查询${bean}")
    public Response<?> getByIn(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                               @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                               @PathVariable String key, @PathVariable String value) throws Exception {
        conditionGroupList = addCondition(conditionGroupList, new InCondition(key, value.split(",")));

        return getOne(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
    }

    /**
     * List form of getByIn. The comma-separated value is split the same way and the rows are
     * fetched through getList.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/in/{key}/{value}")
    @Auth
    @Log("查询${bean}列表")
    public Response<?> getListByIn(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                   @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                   @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                   @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                   @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                                   @PathVariable String key, @PathVariable String value) throws Exception {
        conditionGroupList = addCondition(conditionGroupList, new InCondition(key, value.split(",")));

        return getList(project, module, bean, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
    }


    /**
     * Counts rows matching the request's filters with controller.getTotal. page and pager go only
     * to the before-hook. The count response still passes through callGetReturnBefore like the
     * other reads.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/total")
    @Auth
    @Log("查询${bean}列表总数")
    public Response<?> getTotal(@PathVariable String project, @PathVariable String module,
                                @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager) {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<Integer> response = controller.getTotal(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter);
        return controller.callGetReturnBefore(request, response);
    }

    /**
     * Builds a key-to-value map from the listed rows. For example, rows
     * [{id:1,name:a},{id:2,name:b}] with dictKey=id and dictValue=name give {"1":"a","2":"b"}.
     * Rows sharing a key keep the last value seen. The reply carries page, pager and the total
     * reported by getList.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/dict")
    @Auth
    @Log("查询${bean}字典")
    public Response<?> getDict(@PathVariable String project, @PathVariable String module,
                               @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                               @RequestParam(required = false) String dictKey, @RequestParam(required = false) String dictValue) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<?> controller = getApiController(module, bean);
        
        // getDictKeyValue is consulted only when a parameter is missing, and it fills only the
        // missing one, so a caller-supplied key or value always wins.
        if(null == dictValue || null == dictKey) {
            Map<String, String> dictMap = controller.getDictKeyValue();
            if(null == dictValue) {
                dictValue = dictMap.get("value");
            }
            if(null == dictKey) {
                dictKey = dictMap.get("key");
            }
        }
        // Replaces whatever column filter the request carried so the query fetches just the two
        // columns needed to build the map.
        queryFilter.setFilters(new String[]{dictKey, dictValue});
        
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<List<?>> response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Integer total = response.getTotal();
        JSONObject dict = new JSONObject();
        List<?> list = response.getResult();
        if(null != list) {
            for(Object t : list) {
                dict.put(JsonUtil.getStringValue(t, dictKey), JsonUtil.getStringValue(t, dictValue));
            }
        }
        Response<?> dictResponse = ResponseFactory.makeSuccess(dict, page, pager, total);
        return controller.callGetReturnBefore(request, dictResponse);
    }
    
    /**
     * Collects the distinct string values of one field across the listed rows. The HashSet keeps
     * no row order. total is the row count reported by getList, not the set size. For example,
     * three rows with values a, a, b give {a, b} while total stays 3.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/set/{field}")
    @Auth
    @Log("查询${bean}指定字段SET")
    public Response<?> getSet(@PathVariable String project, @PathVariable String module,
                               @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @PathVariable String field) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        // Restricts the queried columns to the one field so only that value is loaded for each
        // row.
        queryFilter.setFilters(new String[]{field});
        
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<List<?>> response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Integer total = response.getTotal();
        Set<String> set = new HashSet<>();
        List<?> list = response.getResult();
        if(null != list) {
            for(Object t : list) {
                set.add(JsonUtil.getStringValue(t, field));
            }
        }
        Response<?> setResponse = ResponseFactory.makeSuccess(set, page, pager, total);
        return controller.callGetReturnBefore(request, setResponse);
    }
    
    /**
     * Like getSet but keeps every value in row order, duplicates included. For example, rows with
     * a, a, b give [a, a, b].
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/array/{field}")
    @Auth
    @Log("查询${bean}指定字段数组")
    public Response<?> getArray(@PathVariable String project, @PathVariable String module,
                                @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @PathVariable String field) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        queryFilter.setFilters(new String[]{field});
        
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<List<?>> response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Integer total = response.getTotal();
        List<String> array = new ArrayList<>();
        List<?> list = response.getResult();
        if(null != list) {
            for(Object t : list) {
                array.add(JsonUtil.getStringValue(t, field));
            }
        }
        Response<?> arrayResponse = ResponseFactory.makeSuccess(array, page, pager, total);
        return controller.callGetReturnBefore(request, arrayResponse);
    }
    
    /**
     * Returns one field of the single row getOne finds, as a string, or null when no row matches.
     * The query is narrowed to that one column first.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}/field/{field}")
    @Auth
    @Log("查询${bean}单个字段")
    public Response<?> getField(@PathVariable String project, @PathVariable String module,
                                @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @PathVariable String field) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        queryFilter.setFilters(new String[]{field});
        
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<?> response = controller.getOne(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Integer total = response.getTotal();
        String value = null;
        Object one = response.getResult();
        if(null != one) {
            value = JsonUtil.getStringValue(one, field);
        }
        Response<?> valueResponse = ResponseFactory.makeSuccess(value, page, pager, total);
        return controller.callGetReturnBefore(request, valueResponse);
    }
    
    /**
     * Returns one field of the row with the given id. The path field is passed through
     * NameUtil.underlineToHump before it is read from the result. Unlike getField, no column
     * filter is applied and the value is returned as its original type rather than a string.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}/{id}/field/{field}")
    @Auth
    @Log("根据id查询${bean}指定字段")
    public Response<?> getFieldById(@PathVariable String project, @PathVariable String module,
                                @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @PathVariable String field, @PathVariable String id) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        BaseController<T> controller = getApiController(module, bean);
        // Unlike getById, the id is not given to the before-hook here. It reaches only
        // controller.getById.
        controller.callGetInvokeBefore(request, null, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Response<?> response = controller.getById(request, id, conditionGroupList, orConditionGroupList, groupByCondition,
                queryFilter);
        Integer total = response.getTotal();
        Object value = null;
        Object one = response.getResult();
        if(null != one) {
            value = JsonUtil.getValue(one, NameUtil.underlineToHump(field));
        }
        Response<?> valueResponse = ResponseFactory.makeSuccess(value, page, pager, total);
        return controller.callGetReturnBefore(request, valueResponse);
    }
    
    /**
     * Returns the listed rows arranged as a tree by TreeNodeUtil. The entity class must extend
     * TreeBean, or an AppErrorException is thrown. No result rows leave the tree null, while total
     * still comes from the list response.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/tree")
    @Auth
    @Log("查询${bean}树")
    public Response<?> getTree(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
            @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
            @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
            @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
            @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @RequestParam(required = false) Boolean showIds) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiController(module, bean);
        // The check uses the controller's own bean class, so it works for any module whose entity
        // extends TreeBean.
        if(!ReflectUtil.isExtendsClass(controller.getBeanClass(), TreeBean.class)) {
            throw new AppErrorException(module + "不支持获取所有子节点，请确定该对象 继承 TreeBean ");
        }
        // getList is called on the controller directly, so this route does not run
        // callGetInvokeBefore before querying.
        Response<List<?>> response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        Integer total = response.getTotal();
        TreeNodeUtil.ITreeNode node = controller.getTreeNode();
        // showIds is applied only when the parameter is sent and the controller supplies a tree
        // node. Otherwise the node keeps its own setting.
        if(null != node && null != showIds) {
            node.setShowIds(showIds);
        }
        JSONArray jsonArray = null;
        if(null != response.getResult() && response.getResult().size() > 0) {
            jsonArray = new TreeNodeUtil(response.getResult(), node, false).getTree();
        }
        Response<JSONArray> treeResponse = ResponseFactory.makeSuccess(jsonArray, page, pager, total);
        return controller.callGetReturnBefore(request, treeResponse);
    }
    
    /**
     * Loads the node with the given id, reading only its parentIds, then loads every row whose id
     * appears in that comma list and returns them as a tree. For example, parentIds "1,4,9" gives
     * an IN query on ids 1, 4 and 9. total is the number of rows loaded, and it stays null when
     * the node or its listed rows are not found.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/tree/parents/{id}")
    @Auth
    @Log("查询${bean}所有子列表")
    public <I extends TreeBean>Response<?> getTreeParentsById(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                               @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                               @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                               @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                               @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @RequestParam(required = false) Boolean showIds, @PathVariable String id) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiController(module, bean);
        if(!ReflectUtil.isExtendsClass(controller.getBeanClass(), TreeBean.class)) {
            throw new AppErrorException(module + "不支持获取所有子节点，请确定该对象 继承 TreeBean ");
        }
        
        // A fresh query wrapper from the service is built up and executed once for the node
        // itself. The parent lookup below asks for a new one.
        IQueryWrapper<T> query = controller.getService().getQuery();
        
        // 先查询出此节点
        T t = query.andConditionGroupList(conditionGroupList).eq("id", id).filters("parentIds")
                .orConditionGroupList(orConditionGroupList)
                .addGroupByCondition(groupByCondition).addQueryFilter(queryFilter)
                .one();

        JSONArray jsonArray = null;
        Integer total = null;
        if(null != t) {
            String pids = ((TreeBean)t).getParentIds();
            String[] ids = pids.split(",");
            List<T> parents = controller.getService().getQuery().in("id", ids).list();
            if(null != parents && parents.size() > 0) {
                total = parents.size();
                TreeNodeUtil.ITreeNode node = controller.getTreeNode();
                if(null != node && null != showIds) {
                    node.setShowIds(showIds);
                }
                if(null != parents && parents.size() > 0) {
                    jsonArray = new TreeNodeUtil(parents, node, false).getTree();
                }
            }
        }
        Response<JSONArray> treeResponse = ResponseFactory.makeSuccess(jsonArray, page, pager, total);
        return controller.callGetReturnBefore(request, treeResponse);
    }
    
    @GetMapping("/{project}/{version}/{module}/{bean}/tree/parent/{id}")
    @Auth
    @Log("查询${bean}所有子列表")
    public <I extends TreeBean>Response<?> getTreeParentById(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                    @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                    @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                    @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                    @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @RequestParam(required = false) Boolean showIds, @PathVariable String id) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiController(module, bean);
        if(!ReflectUtil.isExtendsClass(controller.getBeanClass(), TreeBean.class)) {
            throw new AppErrorException(module + "不支持获取所有子节点，请确定该对象 继承 TreeBean ");
        }
        
        IQueryWrapper<T> query = controller.getService().getQuery();
        
        // Only the pid column is loaded for the node, since that is all that is needed to find its
        // direct parent.
        T t = query.andConditionGroupList(conditionGroupList).eq("id", id).filters("pid")
                .orConditionGroupList(orConditionGroupList)
                .addGroupByCondition(groupByCondition).addQueryFilter(queryFilter)
                .one();
        
        Integer total = null;
        T parent = null;
        // Returns the parent row itself rather than a tree. total is never assigned, so the
        // response always reports a null total.
        if(null != t) {
            String pid = ((TreeBean)t).getPid();
            parent = controller.getService().getQuery().eq("id", pid).one();
        }
        Response<?> treeResponse = ResponseFactory.makeSuccess(parent, page, pager, total);
        return controller.callGetReturnBefore(request, treeResponse);
    }
    
    /**
     * Collects the ancestor ids of every row matching the filters and returns those ancestors as
     * one tree. The HashSet merges shared ancestors. For example, rows with parentIds "1,2" and
     * "1,3" give one IN query on {1, 2, 3}. Rows with null parentIds add nothing.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/tree/parents")
    @Auth
    @Log("查询${bean}所有子列表")
    public <I extends TreeBean>Response<?> getTreeParents(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                           @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                           @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                           @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                           @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @RequestParam(required = false) Boolean showIds) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiController(module, bean);
        if(!ReflectUtil.isExtendsClass(controller.getBeanClass(), TreeBean.class)) {
            throw new AppErrorException(module + "不支持获取所有子节点，请确定该对象 继承 TreeBean ");
        }
        
        IQueryWrapper<T> query = controller.getService().getQuery();
        
        List<T> list = query.andConditionGroupList(conditionGroupList)
                .filters("parentIds")
                .orConditionGroupList(orConditionGroupList)
                .addGroupByCondition(groupByCondition).addQueryFilter(queryFilter)
                .list();
        JSONArray jsonArray = null;
        Integer total = null;
        if(null != list && list.size() > 0) {
            
            Set<String> ids = new HashSet<>();
            for(T t : list) {
                if(null != t) {
                    String pids = ((TreeBean)t).getParentIds();
                    if(null != pids) {
                        String[] array = pids.split(",");
                        for(String i : array) {
                            ids.add(i);
                        }
                    }
                }
            }
            
            // When no matched row lists any ancestor, the set stays empty and no second query is
            // made.
            if(ids.size() > 0) {
                List<T> parents = controller.getService().getQuery().in("id", ids).list();
               
                if(null != parents && parents.size() > 0) {
                    total = parents.size();
                    TreeNodeUtil.ITreeNode node = controller.getTreeNode();
                    if(null != node && null != showIds) {
                        node.setShowIds(showIds);
                    }
                    if(null != parents && parents.size() > 0) {
                        jsonArray = new TreeNodeUtil(parents, node, false).getTree();
                    }
                }
            }
            
        }
        
        Response<JSONArray> treeResponse = ResponseFactory.makeSuccess(jsonArray, page, pager, total);
        
        return controller.callGetReturnBefore(request, treeResponse);
    }
    
    /**
     * Loads the node's parentIds, then fetches every row whose parentIds starts with that string
     * and returns them as a tree. There is no level limit, unlike getTreeChildren. total is the
     * number of rows fetched, or null when the node or matching rows are missing.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/tree/childrens/{id}")
    @Auth
    @Log("查询${bean}所有指定id后的所有子节点")
    public <I extends TreeBean>Response<?> getTreeChildrens(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                                   @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                                   @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                                   @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                                   @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @RequestParam(required = false) Boolean showIds, @PathVariable String id) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiController(module, bean);
        if(!ReflectUtil.isExtendsClass(controller.getBeanClass(), TreeBean.class)) {
            throw new AppErrorException(module + "不支持获取所有子节点，请确定该对象 继承 TreeBean ");
        }
        IQueryWrapper<T> query = controller.getService().getQuery();
        // 先查询出此节点
        T t = query.andConditionGroupList(conditionGroupList).eq("id", id).filters("parentIds")
                .orConditionGroupList(orConditionGroupList)
                .addGroupByCondition(groupByCondition).addQueryFilter(queryFilter)
                .one();
        
        JSONArray jsonArray = null;
        Integer total = null;
        
        if(null != t) {
            String pids = ((TreeBean)t).getParentIds();
            // The prefix is the node's full parentIds string exactly as stored, so the match
            // depends on how that column is written.
            List<T> childrens = controller.getService().getQuery().startsWith("parentIds", pids).list();
            
            if(null != childrens && childrens.size() > 0) {
                total = childrens.size();
                TreeNodeUtil.ITreeNode node = controller.getTreeNode();
                if(null != node && null != showIds) {
                    node.setShowIds(showIds);
                }
                if(null != childrens && childrens.size() > 0) {
                    jsonArray = new TreeNodeUtil(childrens, node, false).getTree();
                }
            }
        }
        
        Response<JSONArray> treeResponse = ResponseFactory.makeSuccess(jsonArray, page, pager, total);
        return controller.callGetReturnBefore(request, treeResponse);
    }
    
    /**
     * Like getTreeChildrens but restricted to rows exactly one level deeper than the node. Both
     * parentIds and level are loaded for the node for that purpose.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/tree/children/{id}")
    @Auth
    @Log("查询${bean}所有指定id后的所有子节点")
    public <I extends TreeBean>Response<?> getTreeChildren(@PathVariable String project, @PathVariable String module, @PathVariable String bean,
                                                   @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                                   @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList, @GroupBy GroupByCondition groupByCondition,
                                                   @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                                   @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager, @RequestParam(required = false) Boolean showIds, @PathVariable String id) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiController(module, bean);
        if(!ReflectUtil.isExtendsClass(controller.getBeanClass(), TreeBean.class)) {
            throw new AppErrorException(module + "不支持获取所有子节点，请确定该对象 继承 TreeBean ");
        }
        
        IQueryWrapper<T> query = controller.getService().getQuery();
        
        // 先查询出此节点
        T t = query.andConditionGroupList(conditionGroupList).eq("id", id)
                .filters(new String[]{"parentIds", "level"})
                .orConditionGroupList(orConditionGroupList)
                .addGroupByCondition(groupByCondition).addQueryFilter(queryFilter)
                .one();
        
        Integer total = null;
        JSONArray jsonArray = null;
        if(null != t) {
            String pids = ((TreeBean)t).getParentIds();
            Integer level = ((TreeBean)t).getLevel();
            // Both conditions apply together: the parentIds prefix selects the node's branch and
            // the level + 1 equality keeps only the next level. For example, a node at level 2
            // returns rows with level 3.
            List<T> childrens = controller.getService().getQuery()
                    .startsWith("parentIds", pids)
                    .eq("level", level + 1).list();
                    
                    
            if(null != childrens && childrens.size() > 0) {
                total = childrens.size();
                TreeNodeUtil.ITreeNode node = controller.getTreeNode();
                if(null != node && null != showIds) {
                    node.setShowIds(showIds);
                }
                if(null != childrens && childrens.size() > 0) {
                    jsonArray = new TreeNodeUtil(childrens, node, false).getTree();
                }
            }
        }
        
        Response<JSONArray> treeResponse = ResponseFactory.makeSuccess(jsonArray, page, pager, total);
        return controller.callGetReturnBefore(request, treeResponse);
    }
    ////////////////////////////////////////////////////////////////////////
    //////////////////////////// 以下是多对多映射调用 /////////////////////////
    ///////////////////////////////////////////////////////////////////////
    
    @PostMapping("/{project}/{version}/{module}/{bean}/mapping/{foreign}")
    @Auth
    @Log("添加 ${bean} ")
    public Response<?> addMapping(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                  @PathVariable String bean, @PathVariable String foreign,  @RequestBody JSONObject json) throws Exception {
        // Adds one row to the link table found for bean and foreign in either name order, with a
        // new SnowFlake id when the body has none. It uses the link controller's own bean class,
        // sets no cascades, and returns controller.add's response without callGetReturnBefore.
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiMappingController(module, bean, foreign);
        T t = JsonUtil.toBean(json, controller.getBeanClass());
        String id = t.getId();
        if (null == id) {
            id = SnowFlake.getNextId();
            t.setId(id);
        }
        return controller.add(request, id, t);
    }
    
    /**
     * Finds the link row whose bean + "_id" column equals the path id, reads its own id, and
     * deletes only that link row, leaving the linked entities untouched. It throws
     * AppErrorException when no link row matches. The query, paging and time parameters are
     * accepted but play no part in the delete.
     */
    @DeleteMapping("/{project}/{version}/{module}/{bean}/mapping/{foreign}/{id}")
    @Auth
    @Log("删除 ${bean} 中记录")
    public Response<?> delById(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                  @PathVariable String bean, @PathVariable String foreign, @PathVariable String id,
                                  @RequestParam(name = "page", required = false) Integer page,
                                  @RequestParam(name = "pager", required = false) Integer pager,
                                  @RequestParam(name = "keywords", required = false) String keywords,
                                  @RequestParam(name = "searchby", required = false) String[] searchby,
                                  @RequestParam(name = "sortby", required = false) String[] sortby,
                                  @Frame TimeFrame timeFrame,
                                  @Period TimePeriod timePeriod,
                                  @RequestParam(name = "filters", required = false) String[] filters) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> mappingController = getApiMappingController(module, bean, foreign);
        // 通过id 查询出原id
        String mappingId = mappingController.getService().getQuery().eq(bean + "_id", id).oneValue("id", String.class);
        // oneValue yields a single id, so only one link row is removed even if the bean id appears
        // in several.
        if (null != mappingId) {
            //直接删除多对多的关系，不影响当前当前实体记录
            mappingController.delete(request, mappingId, null);
            return ResponseFactory.makeSuccess(null);
        }
        throw new AppErrorException("信息不存在或已被删除。");
    }
    
    /**
     * Deletes the link row joining one bean id to one foreign id, matching the columns bean + "Id"
     * and foreign + "Id". For example, bean user and foreign role give userId = beanId and roleId
     * = foreignId. When no such row exists it still reports success, unlike delById.
     */
    @DeleteMapping("/{project}/{version}/{module}/{bean}/mapping/{foreign}/{beanId}/{foreignId}")
    @Auth
    @Log("删除{bean} 关联关系")
    public Response<?> delByMapping(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                                 @PathVariable String bean, @PathVariable String foreign,
                                                 @PathVariable String beanId,
                                                 @PathVariable String foreignId,
                                                 @RequestParam(name = "page", required = false) Integer page,
                                                 @RequestParam(name = "pager", required = false) Integer pager,
                                                 @RequestParam(name = "keywords", required = false) String keywords,
                                                 @RequestParam(name = "searchby", required = false) String[] searchby,
                                                 @RequestParam(name = "sortby", required = false) String[] sortby,
                                                 @Frame TimeFrame timeFrame,
                                                 @Period TimePeriod timePeriod,
                                                 @RequestParam(name = "filters", required = false) String[] filters) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiMappingController(module, bean, foreign);
        T mappingRow = controller.getService().getQuery().eq(bean + "Id", beanId).eq(foreign + "Id", foreignId).one();
        
        if (null != mappingRow) {
            // A null entity is passed because the link row is identified by its id alone.
            controller.delete(request, mappingRow.getId(), null);
        }
        return ResponseFactory.makeSuccess(null);
    }
    
    
    /**
     * Returns the link row joining the two ids, or a null result when none exists. It uses the
     * same bean + "Id" / foreign + "Id" columns as delByMapping and passes the reply through
     * callGetReturnBefore without a before-hook.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}/mapping/{foreign}/{beanId}/{foreignId}")
    @Auth
    @Log("添加${bean}")
    public Response<?> getByMapping(@PathVariable String project, @PathVariable String version,
                                    @PathVariable String module,
                                    @PathVariable String bean,
                                    @PathVariable String foreign,
                                    @PathVariable String beanId,
                                    @PathVariable String foreignId,
                                    @RequestParam(name = "page", required = false) Integer page,
                                    @RequestParam(name = "pager", required = false) Integer pager,
                                    @RequestParam(name = "keywords", required = false) String keywords,
                                    @RequestParam(name = "searchby", required = false) String[] searchby,
                                    @RequestParam(name = "sortby", required = false) String[] sortby,
                                    @Frame TimeFrame timeFrame,
                                    @Period TimePeriod timePeriod,
                                    @RequestParam(name = "filters", required = false) String[] filters) throws Exception {
        BaseController<T> controller = getApiMappingController(module, bean, foreign);
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        T mappingRow = controller.getService().getQuery().eq(bean + "Id", beanId).eq(foreign + "Id", foreignId).one();
        
        return controller.callGetReturnBefore(request, ResponseFactory.makeSuccess(mappingRow));
    }
    
    
    /**
     * Updates one link row by its own id with the body converted to the link entity. Unlike
     * update, there is no check that the body id matches the path, and no updateNull or key set is
     * attached.
     */
    @PutMapping("/{project}/{version}/{module}/{bean}/mapping/{foreign}/{mappingId}")
    @Auth
    @Log("添加${bean}")
    public Response<?> updateByMapping(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                  @PathVariable String bean, @PathVariable String foreign,
                                  @PathVariable String mappingId,
                                  @RequestParam(name = "page", required = false) Integer page,
                                  @RequestParam(name = "pager", required = false) Integer pager,
                                  @RequestParam(name = "keywords", required = false) String keywords,
                                  @RequestParam(name = "searchby", required = false) String[] searchby,
                                  @RequestParam(name = "sortby", required = false) String[] sortby,
                                  @Frame TimeFrame timeFrame,
                                  @Period TimePeriod timePeriod,
                                  @RequestParam(name = "filters", required = false) String[] filters,
                                  @RequestBody JSONObject json) throws Exception {
        
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> controller = getApiMappingController(module, bean, foreign);
        
        Class<T> beanClass = controller.getBeanClass();
        T jsonBean = JsonUtil.toBean(json, beanClass);
        return controller.update(request, mappingId, jsonBean);
    }
    
    /**
     * Makes the set of bean ids linked to one foreign id equal the request body. It reads the
     * current links, inserts the ids that are new and deletes the ids no longer present. For
     * example, current {a, b} and body {b, c} insert c and delete a, while b is left alone. An
     * empty body removes every link for that foreign id.
     */
    @PutMapping("/{project}/{version}/{module}/{bean}s/mapping/{foreign}/{id}")
    @Auth
    @Log("添加${bean}")
    public Response<Void> updateIds(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                    @PathVariable String bean, @PathVariable String foreign,
                                    @PathVariable String id,
                                    @RequestBody HashSet<String> checkedIds) throws Exception {
        BaseController<T> controller = getApiMappingController(module, bean, foreign);
        // The current links are read as plain bean ids, so the difference below is computed in
        // memory with two set lookups per id.
        List<String> list = controller.getService().getQuery().eq(foreign + "_id", id).listValue(bean + "_id", String.class);
        HashSet<String> oldIds = new HashSet<>();
        if (null != list && list.size() > 0) {
            for (String i : list) {
                oldIds.add(i);
            }
        }
        Set<String> toAddIds = new HashSet<>();
        Set<String> toDelIds = new HashSet<>();
        for (String i : checkedIds) {
            if (!oldIds.contains(i)) {
                toAddIds.add(i);
            }
        }
        
        for (String i : oldIds) {
            if (!checkedIds.contains(i)) {
                toDelIds.add(i);
            }
        }
        Class<T> clazz = controller.getBeanClass();
        
        //添加新的ID映射
        if (toAddIds.size() > 0) {
            // All new links are inserted in one service.add call. Each generated row holds one
            // bean id and the fixed foreign id.
            controller.getService().add(toBeanList(bean + "_id", toAddIds, foreign + "_id", id, clazz));
        }
        
        //删除旧的ID映射
        if (toDelIds.size() > 0) {
            // The delete is narrowed by the foreign id as well, so links from the same bean ids to
            // other foreign ids remain.
            List<WhereCondition> conditions = new ArrayList<>();
            conditions.add(new InCondition(bean + "_id", toDelIds));
            conditions.add(new EqCondition(foreign + "_id", id));
            controller.getService().deleteBy(conditions);
        }
        
        return ResponseFactory.makeSuccess(null);
    }
    
    /**
     * Same diff-and-sync as the single-foreign form, but the links are scoped by two foreign ids
     * together. Every inserted row carries both foreign ids, and the delete matches both. The link
     * table is found through either foreign name.
     */
    @PutMapping("/{project}/{version}/{module}/{bean}s/mapping/{foreign1}/{id1}/{foreign2}/{id2}")
    @Auth
    @Log("添加${bean}")
    public Response<Void> updateIds(@PathVariable String project, @PathVariable String version, @PathVariable String module,
                                    @PathVariable String bean, @PathVariable String foreign1,
                                    @PathVariable String id1, @PathVariable String foreign2, @PathVariable String id2,
                                    @RequestBody HashSet<String> checkedIds) throws Exception {
        // The link controller is searched under foreign1 first and then foreign2, each in both
        // name orders.
        BaseController<T> controller = getApiMappingController(module, bean, foreign1, foreign2);
        List<String> list = controller.getService().getQuery().eq(foreign1 + "_id", id1).eq(foreign2 + "_id", id2).listValue(bean + "_id", String.class);
        HashSet<String> oldIds = new HashSet<>();
        if (null != list && list.size() > 0) {
            for (String i : list) {
                oldIds.add(i);
            }
        }
        Set<String> toAddIds = new HashSet<>();
        Set<String> toDelIds = new HashSet<>();
        for (String i : checkedIds) {
            if (!oldIds.contains(i)) {
                toAddIds.add(i);
            }
        }
        
        for (String i : oldIds) {
            if (!checkedIds.contains(i)) {
                toDelIds.add(i);
            }
        }
        Class<T> clazz = controller.getBeanClass();
        
        //添加新的ID映射
        if (toAddIds.size() > 0) {
            controller.getService().add(toBeanList(bean + "_id", toAddIds, foreign1 + "_id", id1, foreign2 + "_id", id2, clazz));
        }
        
        //删除旧的ID映射
        if (toDelIds.size() > 0) {
            List<WhereCondition> conditions = new ArrayList<>();
            conditions.add(new InCondition(bean + "_id", toDelIds));
            conditions.add(new EqCondition(foreign1 + "_id", id1));
            conditions.add(new EqCondition(foreign2 + "_id", id2));
            controller.getService().deleteBy(conditions);
        }
        
        return ResponseFactory.makeSuccess(null);
    }
    
    
    /**
     * Two-step lookup through a link table. It reads the bean ids linked to the given foreign id,
     * then lists those beans with an id IN condition added to the request's own filters. For
     * example, role 3 linked to users 10 and 11 lists users with id IN (10, 11). With no links,
     * getList is skipped and a null result still goes through callGetReturnBefore.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/mapping/{foreign}/{id}")
    @Auth
    @Log("根据关系表查询${bean}")
    public Response<?> getListByMapping(@PathVariable String project, @PathVariable String module,
                                        @PathVariable String bean,
                                        @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                        @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList,
                                        @GroupBy GroupByCondition groupByCondition,
                                        @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                        @RequestParam(required = false) Integer page,
                                        @RequestParam(required = false) Integer pager, @PathVariable String id,
                                        @PathVariable String foreign) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> mappingController = getApiMappingController(module, bean, foreign);
        
        IService<T> service = mappingController.getService();
        
        List<String> ids = service.getQuery().eq(foreign + "_id", id).listValue(bean + "_id", String.class);
        
        // The link controller and the bean controller are different objects. Paging, filters and
        // hooks apply only to the final bean query.
        BaseController<T> controller = getApiController(module, bean);
        
        Response<?> response = ResponseFactory.makeSuccess(null);
        if (null != ids && ids.size() > 0) {
            conditionGroupList = addCondition(conditionGroupList, new InCondition("id", ids));
            response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        }
        return controller.callGetReturnBefore(request, response);
    }
    
    
    /**
     * Like getListByMapping but accepts several foreign ids as a required query parameter and
     * collects every bean id linked to any of them before listing those beans.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/mapping/{foreign}/ids")
    @Auth
    @Log("根据关系表查询${bean}")
    public Response<?> getListByMappingIds(@PathVariable String project, @PathVariable String module,
                                        @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                        @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList,
                                        @GroupBy GroupByCondition groupByCondition,
                                        @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                        @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                                        @PathVariable String foreign, @RequestParam String[] ids) throws Exception {
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        BaseController<T> mappingController = getApiMappingController(module, bean, foreign);
        
        IService<T> service = mappingController.getService();
    
        List<String> all = service.getQuery().in(foreign + "_id", ids).listValue(bean + "_id", String.class);
        
        BaseController<T> controller = getApiController(module, bean);
        
        Response<?> response = ResponseFactory.makeSuccess(null);
        if (null != all && all.size() > 0) {
            conditionGroupList = addCondition(conditionGroupList, new InCondition("id", all));
            response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        }
        
        return controller.callGetReturnBefore(request, response);
    }
    
    
    /**
     * Lists beans linked to a pair of foreign ids at once. Only link rows carrying both id1 and
     * id2 contribute bean ids, and the final list still honours the request's own filters and
     * paging.
     */
    @GetMapping("/{project}/{version}/{module}/{bean}s/mapping/{foreign1}/{id1}/{foreign2}/{id2}")
    @Auth
    @Log("根据关系表查询${bean}")
    public Response<?> getListByMapping(@PathVariable String project, @PathVariable String module,
                                        @PathVariable String bean, @SearchBy @Period @Frame @ParamKeys List<ConditionGroup> conditionGroupList,
                                        @MustKeys @ShouldKeys List<ConditionGroup> orConditionGroupList,
                                        @GroupBy GroupByCondition groupByCondition,
                                        @com.evvavio.annotation.request.QueryFilter QueryFilter queryFilter,
                                        @RequestParam(required = false) Integer page, @RequestParam(required = false) Integer pager,
                                        @PathVariable String foreign1, @PathVariable String foreign2,
                                        @PathVariable String id1, @PathVariable String id2) throws Exception {
        BaseController<T> mappingController = getApiMappingController(module, bean, foreign1, foreign2);
        
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        
        IService<T> service = mappingController.getService();
        
        List<String> ids = service.getQuery().eq(foreign1 + "_id", id1).eq(foreign2 + "_id", id2).listValue(bean + "_id", String.class);
        
        BaseController<T> controller = getApiController(module, bean);
        
        Response<?> response = ResponseFactory.makeSuccess(null);
        if (null != ids && ids.size() > 0) {
            conditionGroupList = addCondition(conditionGroupList, new InCondition("id", ids));
            response = controller.getList(request, conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        }
        
        return controller.callGetReturnBefore(request, response);
    }
    
    
    
    
    
    /////////////////////////////// 以下是mapping 对应方法 //////////////////////////////////////
    
    public BaseController<T> getController(String module, String bean) {
        // Resolves the controller for the table name module_bean. For example, module sys and bean
        // user look up sys_user.
        return this.getController(module + "_" + bean);
    }
    
    /**
     * Appends a new AND group holding just this one condition, creating the list when the resolver
     * supplied null. The caller's list is changed in place and also returned, so filters added
     * earlier in a request stay in effect.
     */
    private List<ConditionGroup> addCondition(List<ConditionGroup> conditionGroupList, WhereCondition condition) {
        if (null == conditionGroupList) {
            conditionGroupList = new ArrayList<>();
        }
        ConditionGroup group = new AndAndConditionGroup();
        group.addCondition(condition);
        conditionGroupList.add(group);
        return conditionGroupList;
    }
    
    /**
     * Returns the controller for module_bean or throws AppErrorException naming the full request
     * URL. When there is no current request, the URL in the message is null.
     */
    public BaseController<T> getApiController(String module, String bean) {
        BaseController<T> c = this.getController(module, bean);
        if (null == c) {
            String path = null;
            HttpServletRequest request = ApplicationContextHelp.getRequest();
            if (null != request) {
                path = request.getRequestURL().toString();
            }
            throw new AppErrorException("没有API:[" + path + "], 请核对后再试");
        }
        return c;
    }
    
    /**
     * Same contract as getApiController but for a link table, trying module_bean_foreign_mapping
     * and then module_foreign_bean_mapping through getMappingController.
     */
    private BaseController<T> getApiMappingController(String module, String bean, String foreign) {
        BaseController<T> c = this.getMappingController(module, bean, foreign);
        if (null == c) {
            String path = null;
            HttpServletRequest request = ApplicationContextHelp.getRequest();
            if (null != request) {
                path = request.getRequestURL().toString();
            }
            throw new AppErrorException("没有API:[" + path + "], 请核对后再试");
        }
        return c;
    }
    
    
    /**
     * Tries both foreign names, so up to four table names are checked. For example, module sys,
     * bean user, foreign1 role and foreign2 org try sys_user_role_mapping, sys_role_user_mapping,
     * sys_user_org_mapping and sys_org_user_mapping in that order. The first match wins.
     */
    private BaseController<T> getApiMappingController(String module, String bean, String foreign1, String foreign2) {
        BaseController<T> controller = this.getMappingController(module, bean, foreign1);
        if (null == controller) {
            controller = this.getMappingController(module, bean, foreign2);
        }
        if (null == controller) {
            String path = null;
            HttpServletRequest request = ApplicationContextHelp.getRequest();
            if (null != request) {
                path = request.getRequestURL().toString();
            }
            throw new AppErrorException("没有API:[" + path + "], 请核对后再试");
        }
        return controller;
    }
    
    
    /**
     * Either order of bean and foreign in the link table name is accepted. For example, bean user
     * and foreign role find sys_user_role_mapping or sys_role_user_mapping. Null is returned when
     * neither has a controller.
     */
    private BaseController<T> getMappingController(String module, String bean, String foreign) {
        String beanMapping1 = module + "_" + bean + "_" + foreign + "_mapping";
        String beanMapping2 = module + "_" + foreign + "_" + bean + "_mapping";
        BaseController<T> controller = this.getController(beanMapping1);
        if (null == controller) {
            controller = this.getController(beanMapping2);
        }
        return controller;
    }
    
    
    /**
     * Builds one link entity per id in the set, each holding that id under setIdName and the
     * shared otherId under otherIdName. Both names go through NameUtil.underlineToHump and then
     * MapperUtil.underlineToHump before being used as JSON keys. Set order decides the list order.
     */
    private List<T> toBeanList(String setIdName, Set<String> ids, String otherIdName, String otherId, Class<T> clazz) {
        setIdName = NameUtil.underlineToHump(setIdName);
        otherIdName = NameUtil.underlineToHump(otherIdName);
        
        List<T> list = new ArrayList<>();
        for (String id : ids) {
            JSONObject json = new JSONObject();
            try {
                json.put(MapperUtil.underlineToHump(setIdName), id);
                json.put(MapperUtil.underlineToHump(otherIdName), otherId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            T t = JsonUtil.toBean(json, clazz);
            list.add(t);
        }
        return list;
    }
    
    /**
     * Two-foreign variant of toBeanList. Each link entity holds one id from the set plus the two
     * fixed foreign ids, with all three names converted the same way before JsonUtil.toBean fills
     * the entity.
     */
    private List<T> toBeanList(String setIdName, Set<String> ids, String otherIdName1, String otherId1, String otherIdName2, String otherId2, Class<T> clazz) {
        setIdName = NameUtil.underlineToHump(setIdName);
        otherIdName1 = NameUtil.underlineToHump(otherIdName1);
        otherIdName2 = NameUtil.underlineToHump(otherIdName2);
        
        List<T> list = new ArrayList<>();
        for (String id : ids) {
            JSONObject json = new JSONObject();
            json.put(MapperUtil.underlineToHump(setIdName), id);
            json.put(MapperUtil.underlineToHump(otherIdName1), otherId1);
            json.put(MapperUtil.underlineToHump(otherIdName2), otherId2);
            
            T t = JsonUtil.toBean(json, clazz);
            list.add(t);
        }
        return list;
    }
    /////////////////////////////// 以上是mapping 结束 //////////////////////////////////////
    
    public Class<T> getBeanClass(String module, String bean) {
        // Looks up the entity class for module_bean, then falls back to module_module_bean. For
        // example, module sys and bean user try sys_user and then sys_sys_user. Null is returned
        // when neither table name is registered.
        String tableName = module + "_" + bean;
        Class<T> beanClass = ApplicationContextHelp.getBeanClassByTableName(tableName);
        if (null == beanClass) {
            beanClass = ApplicationContextHelp.getBeanClassByTableName(module + "_" + module + "_" + bean);
        }
        return beanClass;
    }
    
    /**
     * Maps a table name to its entity class and then to the BaseController registered for that
     * class. The raw BaseController.class token forces the unchecked cast to BaseController<T>,
     * which the annotation silences. Callers treat a null result as "no such API".
     */
    @SuppressWarnings("unchecked")
    private BaseController<T> getController(String tableName) {
        Class<?> beanClass = ApplicationContextHelp.getBeanClassByTableName(tableName);
        BaseController<T> controller = ApplicationContextHelp
                .getBeanController(BaseController.class, beanClass);
        return controller;
    }
}
