/*
 * Base for services of one BaseBean type, turning count, list, add, update, delete and JSON-field
 * update requests into calls on that type's mapper, with cascade work inherited from
 * CascadeService. getTotal and getList share one flow: decide whether data permissions apply,
 * fetch the table permission for the current user, normalize every caller-supplied list through
 * MapperUtil, then pass tenant, project, permission filters and the thread's User to the mapper.
 * getList then reshapes rows and runs cascade queries. Each write reads the User from
 * ThreadLocalUserUtil, runs its init step before touching the mapper, and hands exceptions from
 * add and update to catchAddError.
 */
package com.evvavio.service;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.cms.model.User;
import com.evvavio.event.BeanAddEvent;
import com.evvavio.exception.AppErrorException;
import com.evvavio.interfaces.IQueryWrapper;
import com.evvavio.interfaces.ISqlExecutor;
import com.evvavio.model.BaseBean;
import com.evvavio.model.TreeBean;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.InCondition;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.TokenBeanPermission;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.service.query.QueryWrapper;
import com.evvavio.service.query.SqlExecutor;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.MapperUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.ThreadLocalUserUtil;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;
import com.evvavio.util.sql.model.EvvavioAggJoinMeta;
import com.evvavio.util.sql.model.EvvavioJoinMeta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象方法基类
 *
 * @param <T> extends BaseBean 所用对象
 */
abstract class MethodService<T extends BaseBean> extends CascadeService<T> {

    private static final Logger log = LoggerFactory.getLogger(MethodService.class);

    /**
     * 获取查询对象
     *
     * @return 返回 查询对象
     */
    public IQueryWrapper<T> getQuery() {
        // Builds a new wrapper on every call, over the service registered for this bean class, so
        // no query state is shared between callers.
        return new QueryWrapper<T>(getService(getBeanClass()));
    }

    final public ISqlExecutor getSqlExecutor() {
        // Executes against the same mapper as that service, not necessarily the one getMapper
        // returns.
        return new SqlExecutor(getService(getBeanClass()).getMapper());
    }

    /**
     * 获取 查询总条数
     *
     * @param andConditionGroup        条件组合【and】
     * @param filters                  过虑字段【当aliasMap为空时生效】
     * @param havingConditionGroup     having条件组合【and】
     * @param orConditionGroup         条件组合【or】
     * @param aliasMap                 查询自定义别名【自动过虑非查询字段】
     * @param joinConditionList        关联查询表条件
     * @param aggfun                   聚合函数
     * @param groupAlias               分组字段别名
     * @param groupby                  分组字段
     * @param groupSortby              汇总数据排序
     * @param lazys                    延时加载字段
     * @param page                     页码
     * @param pager                    分页条数
     * @param cascade                  级联功能 NONE 关闭级联功能
     * @param ignorePermissions        是否忽略数据权限 null根据折起参数有无数据权限  true 查询所有数据  false按当前登录用户数据权限查询
     * @return 返回 总条数
     */
    final public Integer getTotal(
            Integer page,
            Integer pager,
            Set<String> filters,
            List<LeftJoinCondition> joinConditionList,
            List<ConditionGroup> andConditionGroup,
            List<ConditionGroup> orConditionGroup,
            List<ConditionGroup> havingConditionGroup,
            Map<String, String> aliasMap,
            List<String> groupby,
            List<String> aggfun,
            List<String> groupAlias,
            List<String> groupSortby,
            String[] lazys,
            String cascade,
            Boolean ignorePermissions) {

        List<WhereCondition> conditionList = null;
        User user = ThreadLocalUserUtil.getUser(User.class);

        String deptIdColumn = null;
        List<String> deptIdInValues = null;
        String userIdColumn = null;
        List<String> userIdInValues = null;

        // An explicit true skips this; otherwise the thread's "permissions" code, when present,
        // replaces the argument. Boolean.parseBoolean yields true only for "true" in any letter
        // case, so "TRUE" turns permissions off, while "yes" or "1" gives false and keeps them on,
        // even over a passed false.
        if (null == ignorePermissions || !ignorePermissions) {
            String permissions = ThreadLocalUserUtil.getCode("permissions");
            if (null != permissions) {
                try {
                    ignorePermissions = Boolean.parseBoolean(permissions);
                } catch (Exception e) {
                    log.error(String.format("数据： 【%s】不能转换成Boolean值", permissions));
                }
            }
        }

        // Checked again because the thread code above may have changed the flag.
        if (null == ignorePermissions || !ignorePermissions) {

            String tableName = ApplicationContextHelp.getTableNameByBeanClass(getBeanClass());
            TokenBeanPermission p = getTokenUserService().getTablePermission(tableName);

            // A select permission code of 1 adds no restriction; any other code supplies the
            // department and user columns plus the allowed id lists that the mapper filters on.
            if(null!=p && p.getSelectPermissionCode().intValue()!=1){
                log.info(p.toString());

                deptIdColumn = p.getDeptIdColumn();
                deptIdInValues = selectDataOwnerDeptIdIn(p);

                userIdColumn = p.getUserIdColumn();
                userIdInValues = selectDataOwnerUserIdIn(p);
            }
        }

        // Each input is normalized before use, so callers may pass null lists; the normalized
        // values replace the parameters.
        joinConditionList = MapperUtil.fixedLeftJoinCondition(joinConditionList);
        // conditionList is always null at this point, so only what fixedConditionList returns for
        // null reaches the mapper.
        conditionList = MapperUtil.fixedConditionList(conditionList);

        groupby = MapperUtil.fixedGroupby(groupby);
        // Aggregate functions go through the same helper as the group-by list.
        aggfun = MapperUtil.fixedGroupby(aggfun);

        // Condition groups are normalized against the bean class, once each for the and, or and
        // having groups.
        andConditionGroup = MapperUtil.fixedConditionGroup(getBeanClass(),andConditionGroup);
        orConditionGroup = MapperUtil.fixedConditionGroup(getBeanClass(),orConditionGroup);
        havingConditionGroup = MapperUtil.fixedConditionGroup(getBeanClass(),havingConditionGroup);

        // Empty or null lists become null arrays rather than zero-length ones, so the mapper sees
        // only null or a non-empty array.
        String[] groupbyArray = null;
        String[] aggfunArray = null;
        String[] groupAliasArray = null;
        if (null != groupby && groupby.size() > 0) {
            groupbyArray = groupby.toArray(new String[0]);
        }
        if (null != aggfun && aggfun.size() > 0) {
            aggfunArray = aggfun.toArray(new String[0]);
        }
        if (null != groupAlias && groupAlias.size() > 0) {
            groupAliasArray = groupAlias.toArray(new String[0]);
        }

        List<WhereCondition> permissions = null;
        // Join and aggregate-join metadata come from the bean class alone, not from the caller's
        // arguments.
        EvvavioJoinMeta autoJoin = EvvavioBeanMetaUtil.getEvvavioJoinMeta(getBeanClass());
        EvvavioAggJoinMeta aggJoin = EvvavioBeanMetaUtil.getEvvavioAggJoinMeta(getBeanClass());
        return getMapper().getTotal(
                getTenantCode(),
                getProject(),
                deptIdColumn,
                deptIdInValues,
                userIdColumn,
                userIdInValues,
                joinConditionList,
                conditionList,
                andConditionGroup,
                orConditionGroup,
                havingConditionGroup,
                groupbyArray,
                aggfunArray,
                groupAliasArray,
                aggJoin,
                autoJoin,
                permissions,
                user
        );
    }

    /**
     * 获取 符合条件的列表
     *
     * @param sortby                   排序字段
     * @param andConditionGroup        条件组合【and】
     * @param filters                  过虑字段【当aliasMap为空时生效】
     * @param havingConditionGroup     having条件组合【and】
     * @param orConditionGroup         条件组合【or】
     * @param aliasMap                 查询自定义别名【自动过虑非查询字段】
     * @param joinConditionList        关联查询表条件
     * @param aggfun                   聚合函数
     * @param groupAlias               分组字段别名
     * @param groupby                  分组字段
     * @param groupSortby              汇总数据排序
     * @param lazys                    延时加载字段
     * @param ignores                  忽略输出字段
     * @param page                     页码
     * @param pager                    分页条数
     * @param cascade                  级联功能 NONE 关闭级联功能
     * @param ignorePermissions        是否忽略数据权限 null根据折起参数有无数据权限  true 查询所有数据  false按当前登录用户数据权限查询
     * @return 返回符合要求的 列表
     */
    public <I extends BaseBean> List<JSONObject> getList(String[] sortby,
                                                         Integer page,
                                                         Integer pager,
                                                         Set<String> filters,
                                                         List<LeftJoinCondition> joinConditionList,
                                                         List<ConditionGroup> andConditionGroup,
                                                         List<ConditionGroup> orConditionGroup,
                                                         List<ConditionGroup> havingConditionGroup,
                                                         Map<String, String> aliasMap,
                                                         List<String> groupby,
                                                         List<String> aggfun,
                                                         List<String> groupAlias,
                                                         List<String> groupSortby,
                                                         String[] lazys,
                                                         String[] ignores,
                                                         String cascade,
                                                         Boolean ignorePermissions) {
        // Permission resolution follows the same steps as in getTotal: an explicit true skips it,
        // otherwise the thread's "permissions" code may override the argument, and a table
        // permission code other than 1 restricts rows by department and user.
        List<WhereCondition> conditionList = null;
        
        User user = ThreadLocalUserUtil.getUser(User.class);

        String deptIdColumn = null;
        List<String> deptIdInValues = null;
        String userIdColumn = null;
        List<String> userIdInValues = null;

        if (null == ignorePermissions || !ignorePermissions) {
            String permissions = ThreadLocalUserUtil.getCode("permissions");
            if (null != permissions) {
                try {
                    ignorePermissions = Boolean.parseBoolean(permissions);
                } catch (Exception e) {
                    log.error(String.format("数据： 【%s】不能转换成Boolean值", permissions));
                }
            }
            
        }

        if (null == ignorePermissions || !ignorePermissions) {

            String tableName = ApplicationContextHelp.getTableNameByBeanClass(getBeanClass());
            TokenBeanPermission p = getTokenUserService().getTablePermission(tableName);
            if(null!=p && p.getSelectPermissionCode().intValue()!=1){
                log.info(p.toString());

                deptIdColumn = p.getDeptIdColumn();
                deptIdInValues = selectDataOwnerDeptIdIn(p);

                userIdColumn = p.getUserIdColumn();
                userIdInValues = selectDataOwnerUserIdIn(p);
            }
        }


        joinConditionList = MapperUtil.fixedLeftJoinCondition(joinConditionList);
        conditionList = MapperUtil.fixedConditionList(conditionList);
        // The alias map is first built from the bean class and the caller's filters; it is
        // extended after the group arrays exist, at the second fixedAliasMap call below.
        aliasMap = MapperUtil.fixedAliasMap(getBeanClass(),aliasMap,filters);
        // Sort fields are normalized against the bean class before reaching the mapper.
        sortby = MapperUtil.fixedSortby(getBeanClass(),sortby);
        groupby = MapperUtil.fixedGroupby(groupby);
        aggfun = MapperUtil.fixedGroupby(aggfun);
        andConditionGroup = MapperUtil.fixedConditionGroup(getBeanClass(),andConditionGroup);
        orConditionGroup = MapperUtil.fixedConditionGroup(getBeanClass(),orConditionGroup);
        havingConditionGroup = MapperUtil.fixedConditionGroup(getBeanClass(),havingConditionGroup);

        // 起始索引
        Integer startIndex = MapperUtil.fixedStartIndex(page, pager);
        // 结束索引
        Integer endIndex = MapperUtil.fixedEndIndex(page, pager);

        // 延时字段
        Set<String> lazysSet = MapperUtil.fixedLazys(lazys);

        // As in getTotal, empty lists are passed as null arrays; the group sort list is converted
        // here too.
        String[] groupbyArray = null;
        String[] aggfunArray = null;
        String[] groupAliasArray = null;
        String[] groupSortbyArray = null;

        if (null != groupby && groupby.size() > 0) {
            groupbyArray = groupby.toArray(new String[0]);
        }
        if (null != aggfun && aggfun.size() > 0) {
            aggfunArray = aggfun.toArray(new String[0]);
        }
        if (null != groupAlias && groupAlias.size() > 0) {
            groupAliasArray = groupAlias.toArray(new String[0]);
        }
        if (null != groupSortby && groupSortby.size() > 0) {
            groupSortbyArray = groupSortby.toArray(new String[0]);
        }

        // Must follow the array conversion above, since it adds the group, aggregate and alias
        // columns to the aliases used for the select.
        aliasMap = MapperUtil.fixedAliasMap(aliasMap,groupbyArray,aggfunArray,groupAliasArray);

        List<WhereCondition> permissions = null;
        EvvavioJoinMeta autoJoin = EvvavioBeanMetaUtil.getEvvavioJoinMeta(getBeanClass());
        EvvavioAggJoinMeta aggJoin = EvvavioBeanMetaUtil.getEvvavioAggJoinMeta(getBeanClass());
        List<JSONObject> list = getMapper().getList(
                getTenantCode(),
                getProject(),
                deptIdColumn,
                deptIdInValues,
                userIdColumn,
                userIdInValues,
                sortby,
                startIndex,
                endIndex,
                joinConditionList,
                conditionList,
                andConditionGroup,
                orConditionGroup,
                havingConditionGroup,
                aliasMap,
                groupbyArray,
                aggfunArray,
                groupAliasArray,
                groupSortbyArray,
                aggJoin,
                autoJoin,
                permissions,
                user
        );

        // The limit is checked after the query has run: 10000 rows pass, 10001 throw
        // AppErrorException, so callers are pushed to page with a smaller page size.
        if(null!=list && list.size()>10000){
            throw new AppErrorException("查询命中数据量过大，请使用分页查询或合理的分页条数，一次最多返回10000条数据");
        }

        if (null != list ) {
            // An indexed loop is used so each converted object replaces its row in place through
            // set.
            for(int i=0;i<list.size();i++){
                JSONObject json = list.get(i);
                // 输出时忽略 某些字段
                if (null != ignores && ignores.length > 0) {
                    for (String ignore : ignores) {
                        // Keys are removed in the form NameUtil.humpToUnderline gives, because at
                        // this point rows still carry the keys the mapper produced; the key
                        // conversion happens only afterwards.
                        json.remove(NameUtil.humpToUnderline(ignore));
                    }
                }
                // 下划线 转 小驼峰
                list.set(i, JsonUtil.convertUnderlineToHump(json));
            }

            // 未关闭级联功能时执行级联查询
            if(null==cascade || !"NONE".equals(cascade)){
                // Only the exact string "NONE" disables cascading; null, "none" or any other value
                // runs the cascade query, which may return a different list object.
                list = this.cascadeQuery(list, lazysSet, lazys, ignores);
            }
        }
        return list;
    }

    /**
     * 删除时方法
     * @param conditions 查询条件
     * @param bean 删除数据内容
     * @param ignoreEvent 是否忽略事件 true 忽略 false不忽略
     * @return 返回删除总条数
     */
    final public Integer deleteBy(List<WhereCondition> conditions,T bean,Boolean ignoreEvent) {

        User user = ThreadLocalUserUtil.getUser(User.class);
        // The delete bean is prepared with the conditions and user before any tree handling or
        // cascade reads the bean.
        initDeleteBean(conditions,bean,user);
        Integer total = null;

        // Tree beans get treeDelBefault before any row is deleted.
        if (ReflectUtil.isExtendsClass(getBeanClass(), TreeBean.class)) {
            treeDelBefault(conditions,bean);
        }
        String[] cascades = null;
        // A null bean means no cascades, so the delete runs on the given conditions alone.
        if(null!=bean){
            cascades = bean.getCascades();
        }

        // 级联删除
        if(null!=cascades && cascades.length>0){
            // Ids are read with the caller's conditions first, and the main delete then targets
            // exactly those ids, so the cascade and the main delete cover the same rows. No
            // matching ids gives a total of 0 without calling the mapper's delete.
            List<String> ids = getQuery().andConditions(conditions).listValue("id",String.class);
            if(null!=ids && ids.size()>0) {
                List<WhereCondition> conditionList = Arrays.asList(new WhereCondition[]{new InCondition("id", ids)});
                // Dependent records are removed before the main rows.
                cascadesDelete(ids,cascades);

                total = getMapper().deleteBy(
                        getTenantCode(),
                        getProject(),
                        conditionList,
                        user);
            }else{
                total = 0;
            }
        }else{
            total = getMapper().deleteBy(
                    getTenantCode(),
                    getProject(),
                    conditions,
                    user);
        }

        return total;
    }

    /**
     * 添加方法
     * @param bean 需要添加的数据
     * @return 返回 添加数据
     */
    public T add(T bean) {
        User user = ThreadLocalUserUtil.getUser(User.class);
        // The returned id is what cascadesAdd uses to link child records to the new bean.
        String id = initAddBean(bean,user);

        // Order matters: insert, then cascade add, then event. The event is published only when
        // both earlier steps succeed, and any exception goes to catchAddError.
        try{
            // 执行添加
            getMapper().add(bean);
            // 执行级联添加
            bean = cascadesAdd(id, bean);
            // 发布添加事件
            getApplicationEventPublisher().publishEvent(new BeanAddEvent(bean,user));
        }catch (Exception e){
            catchAddError(e);
        }

        return bean;
    }

    /**
     * 根据条件 修改数据
     * @param conditions 条件
     * @param bean 需要修改的值
     * @return 返回修改总条数
     */
    public Integer updateBy(List<WhereCondition> conditions,T bean) {

        User user = ThreadLocalUserUtil.getUser(User.class);

        Integer total = null;

        initUpdateBean(conditions,bean,user);

        try{
            // Tree beans use the tree update when recalculate is null or true; an explicit false
            // sends them to the plain mapper update, as for non-tree beans.
            if (ReflectUtil.isExtendsClass(getBeanClass(), TreeBean.class) && (null==((TreeBean)bean).getRecalculate() || ((TreeBean)bean).getRecalculate())) {
                // 树形结构默认修改方法
                total =treeUpdateBefault(bean.getId(),bean,conditions);
            } else {
                // 修改方法
                total = getMapper().updateBy(getTenantCode(), getProject(), bean, conditions,user);
            }


            // Cascade update runs after the main update and receives its affected-row total.
            cascadesUpdate(conditions,bean,total);

        }catch (Exception e){
            catchAddError(e);
        }
        return total;
    }

    /**
     * 更新 json字内容
     * @param jsonField json key
     * @param jsonData 需要结合的 json数据
     * @param conditions 查询条件
     * @return 返回更新总条数
     */
    public Integer updateJSON(String jsonField, JSONObject jsonData, List<WhereCondition> conditions) {

        // Keys in this object are JSON path expressions, not the caller's keys.
        JSONObject json = new JSONObject();

        User user = ThreadLocalUserUtil.getUser(User.class);

        // 查询表条件 不能为空
        conditions = MapperUtil.fixedConditionList(conditions);

        // 将各 key 转换为 json 路径
        if(null != jsonField && null!=jsonData && jsonData.size()>0) {
            for (String key : jsonData.keySet()) {
                StringBuffer keyStr = new StringBuffer();
                // Each key becomes a quoted path literal: key name gives '$."name"'.
                keyStr.append("'$.\"");
                keyStr.append(escapeJsonPathKey(key));
                keyStr.append("\"'");
                json.put(keyStr.toString(),jsonData.get(key));
            }
        }

        // 执行修改json方法
        return getMapper().updateJSON(getTenantCode(), getProject(), jsonField, json, conditions,user);
    }

    /**
     * 转义 json 路径中的 key（双引号内的成员名，及外层单引号字符串）
     * @param key json key
     * @return 转义后的 key
     */
    private static String escapeJsonPathKey(String key) {
        // First stage escapes the key for a double-quoted JSON path member: backslash is doubled
        // first, then each double quote gets a backslash. Key a"b becomes a\"b; doing quotes first
        // would have their added backslash doubled again.
        String pathKey = key.replace("\\", "\\\\").replace("\"", "\\\"");
        // Second stage escapes for the outer single-quoted string: every backslash is doubled
        // again and single quotes are doubled. Key a"b ends as a\\"b, and key it's as it''s,
        // giving '$."it''s"'.
        return pathKey.replace("\\", "\\\\").replace("'", "''");
    }

}
