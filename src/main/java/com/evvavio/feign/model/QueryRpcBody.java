/*
 * Query request body whose fields mirror query method arguments; JoyaFeignService fills only the
 * subset each call needs and leaves the rest null.
 */
package com.evvavio.feign.model;

import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.QueryFilter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询请求体：rpc/one、total、list 用 id、orConditionGroupList、groupByCondition、queryFilter、page、pager；
 * rpc/query/total、query/list 对应 IService.getTotal(15 参) / getList(17 参) 的各参数
 */
@Getter
@Setter
public class QueryRpcBody extends RpcBody {

    private String id;

    private List<ConditionGroup> orConditionGroupList;

    private GroupByCondition groupByCondition;

    private QueryFilter queryFilter;

    private Integer page;

    private Integer pager;

    /**
     * Filled only for query/list, from the sortby array.
     */
    private String[] sortbyAttay;

    private Set<String> filters;

    private List<LeftJoinCondition> joinConditionList;

    /**
     * Carries the having condition groups in the long query forms.
     */
    private List<ConditionGroup> groupByConditionGroupList;

    private Map<String, String> aliasMap;

    private List<String> groupby;

    private List<String> aggfun;

    private List<String> groupAlias;

    private List<String> groupSortby;

    private String[] lazys;

    /**
     * Built from the ignores array in JoyaFeignService, so duplicate names collapse.
     */
    private Set<String> ignores;

    private String cascade;

    private Boolean ignorePermissions;
}
