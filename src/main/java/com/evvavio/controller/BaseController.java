/*
 * Supplies generic read, write and tree-cleanup handlers for a controller bound to one bean type,
 * each delegating to the IService from Controller.getService(). Read handlers pass the caller's
 * AND and OR condition groups, grouping and filter straight to the service and wrap the outcome
 * with ResponseFactory.makeSuccess. callGetReturnBefore post-processes a response payload before
 * it is returned, and removeCondition lets a subclass pull one field's condition out of the groups
 * before they reach a query. delete and update turn a zero affected-row count into an
 * AppInfoException.
 */
package com.evvavio.controller;

import com.evvavio.annotation.path.PathHandler;
import com.evvavio.annotation.request.GroupBy;
import com.evvavio.exception.AppInfoException;
import com.evvavio.model.BaseBean;
import com.evvavio.model.TreeBean;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.model.web.Response;
import com.evvavio.model.web.ResponseFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.CrossOrigin;

@Component
@CrossOrigin
@PathHandler(false)
public abstract class BaseController<T extends BaseBean> extends Controller<T>{

    /**
     * Default pre-read hook returns true for every input; a subclass can override it to decide
     * from the same arguments the read handlers receive.
     */
    public boolean callGetInvokeBefore(HttpServletRequest request,
             String id,
             List<ConditionGroup> conditionGroupList,
             List<ConditionGroup> orConditionGroupList,
             GroupByCondition groupByCondition,
             QueryFilter queryFilter,
             Integer page,
             Integer pager) {return true; }
             
     public Response<?> getOne(HttpServletRequest request,
            List<ConditionGroup> conditionGroupList,
            List<ConditionGroup> orConditionGroupList,
            @GroupBy GroupByCondition groupByCondition,
            QueryFilter queryFilter,
            Integer page,
            Integer pager){
        T one = getService().getOne(conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        return ResponseFactory.makeSuccess(one);
    }

    public Response<Integer> getTotal(HttpServletRequest request, 
            List<ConditionGroup> conditionGroupList,
            List<ConditionGroup> orConditionGroupList,
            GroupByCondition groupByCondition,
            QueryFilter queryFilter){
        Integer total = getService().getTotal(conditionGroupList, orConditionGroupList, groupByCondition, queryFilter);
        return ResponseFactory.makeSuccess(total);
    }

    public Response<List<?>> getList(HttpServletRequest request,
            List<ConditionGroup> conditionGroupList,
            List<ConditionGroup> orConditionGroupList,
            GroupByCondition groupByCondition,
            QueryFilter queryFilter,
            Integer page,
            Integer pager){

        // The total is counted with the same conditions but no page bounds, so the paging metadata
        // built below covers every match, not just this page; count and list are two separate
        // service calls.
        Integer total = getService().getTotal(conditionGroupList, orConditionGroupList, groupByCondition, queryFilter);
        List<T> list = getService().getList(conditionGroupList, orConditionGroupList, groupByCondition, queryFilter, page, pager);
        return ResponseFactory.makeSuccess(list, page, pager, total);
    }

    public Response<?> getById(HttpServletRequest request,
            String id,
            List<ConditionGroup> conditionGroupList,
            List<ConditionGroup> orConditionGroupList,
            @GroupBy GroupByCondition groupByCondition,
            QueryFilter queryFilter){
        // Only the filter and an id equality test shape this lookup; the condition lists and
        // groupBy passed in are not applied.
        T one = getService().getQuery()
                .addQueryFilter(queryFilter)
                .eq("id", id).one();     
        return ResponseFactory.makeSuccess(one);
    }

    public Response<?> callGetReturnBefore(HttpServletRequest request, Response<?> response) {
        Object oResult = response.getResult();
        // A list payload has each element fixed in place, any other non-null payload is fixed as a
        // single object, and a null result is returned untouched.
        if (null != oResult && oResult instanceof List){
            for(Object i: (List)oResult){
                fixPid(i);
            }
        }else if (null != oResult) {
            fixPid(oResult);
        }
        return response;
    }

    private void fixPid(Object obj) {
        if (obj instanceof TreeBean) {
            String pid = ((TreeBean) obj).getPid();
            // A parent id of "-1" is cleared to null, e.g. a TreeBean with pid "-1" leaves with
            // pid null while pid "7" is kept; objects that are not TreeBean are ignored.
            if ("-1".equals(pid)) {
                ((TreeBean) obj).setPid(null);
            }
        }
    }

    public Response<?> add(HttpServletRequest request,
            String id,
            T t) throws Exception {
        t = getService().add(id, t);
        return ResponseFactory.makeSuccess(t);
    }
    
    public Response<Integer> delete(HttpServletRequest request,
        String id,
        T t) {
        Integer rows = getService().delete(id, t);
        // A null count passes as success; only an explicit 0 raises AppInfoException, whose
        // message says the request went through but no data changed.
        if (null != rows && rows == 0) {
            throw new AppInfoException("请求发送成功，但数据没有发生变化");
        }
        return ResponseFactory.makeSuccess(rows);
    }

    public Response<?> update(HttpServletRequest request,
            String id,
            T t) throws Exception {
        // Validation runs before the write, so a rejected field throws before any row is touched.
        chechUpdateField(t);
        Integer rows = getService().update(id, t);
        if (null != rows && rows == 0) {
            throw new AppInfoException("请求发送成功，但数据没有发生变化");
        }
        // The record is re-read by id, loading the cascades named on the submitted bean, so the
        // response carries stored values rather than the request body.
        T updated = getService().getQuery().eq("id", id)
            .lazys(t.getCascades()).one();
        return ResponseFactory.makeSuccess(updated);
    }

    public WhereCondition removeCondition(String key, List<ConditionGroup> conditionGroupList){
        WhereCondition result = null;
        // Groups are scanned in order and the search stops at the first group holding a match, so
        // later groups keep theirs; a null or empty list yields null.
        if(null != conditionGroupList && conditionGroupList.size()>0){
            for(ConditionGroup group : conditionGroupList){
                List<WhereCondition> conditions = group.getConditions();
                if(null != conditions && conditions.size()>0){
                    result = remove(key, conditions);
                    if(null != result){
                        return result;
                    }
                }
            }
        }
        return result;
    }

    private WhereCondition remove(String key, List<WhereCondition> conditions) {
        WhereCondition result = null;
        // The caller's list is copied, cleared and refilled with the non-matching conditions, so
        // it is edited in place and must be modifiable; key must be non-null and is matched
        // ignoring case. When several conditions match, all are dropped and the last one is
        // returned.
        List<WhereCondition> copy = conditions.stream().collect(Collectors.toList());
        conditions.clear();
        for(WhereCondition c:copy){
            String field = c.getFiled();
            if(key.equalsIgnoreCase(field)){
                result = c;
            }else{
                conditions.add(c);
            }
        }
        return result;
    }

}
