/*
 * Collects the pieces of one query for a single bean type and hands them to an IService to count
 * or fetch rows. Conditions, grouping with aggregates, having clauses, group and plain sorting,
 * paging, field selection, aliases and left joins are each kept in their own lazily created field.
 * total() and listJson() are the only places that pass this state to the service, and list, map,
 * json, one, listValue and oneValue all build on listJson. The wrapper is stateful: map,
 * listValue, json, one and oneValue overwrite filters or page and pager, so a reused wrapper keeps
 * those changes. Group fields must be declared before having or groupSortby can refer to them.
 */
package com.evvavio.service.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.exception.AppErrorException;
import com.evvavio.interfaces.IAndQueryWrapper;
import com.evvavio.interfaces.IOrQueryWrapper;
import com.evvavio.interfaces.IQueryWrapper;
import com.evvavio.interfaces.IService;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.AndOrConditionGroup;
import com.evvavio.model.sql.BetweenCondition;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.EndsWithCondition;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.FindInSetCondition;
import com.evvavio.model.sql.GeCondition;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.GtCondition;
import com.evvavio.model.sql.InCondition;
import com.evvavio.model.sql.IsNotNullCondition;
import com.evvavio.model.sql.IsNullCondition;
import com.evvavio.model.sql.LeCondition;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.LikeCondition;
import com.evvavio.model.sql.LtCondition;
import com.evvavio.model.sql.NeCondition;
import com.evvavio.model.sql.NotBetweenCondition;
import com.evvavio.model.sql.NotInCondition;
import com.evvavio.model.sql.NotLikeCondition;
import com.evvavio.model.sql.OrOrConditionGroup;
import com.evvavio.model.sql.QueryFilter;
import com.evvavio.model.sql.StartsWithCondition;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.MapperUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.memory.MemoryClass;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fluent builder whose methods change its own fields and return this, so calls can be chained
 * until a terminal call such as list or total runs the query.
 */
public class QueryWrapper<T extends BaseBean> implements IQueryWrapper<T> {

    /**
     * The service supplies the bean class used for sort fixing and result mapping, and runs the
     * final count and list queries.
     */
    public QueryWrapper(IService<T> service) {

        this.service = service;
    }

    private IAndQueryWrapper<T> andWrapper = null;

    /**
     * Created on first call around this wrapper and cached, so every call returns the same
     * instance sharing this wrapper's state.
     */
    public IAndQueryWrapper<T> AND() {
        if (null == andWrapper) {
            andWrapper = new AndQueryWrapper<>(this);
        }
        return andWrapper;
    }



    private IOrQueryWrapper<T> orWrapper = null;

    /**
     * Cached like AND(): the first call creates the instance around this wrapper and later calls
     * reuse it.
     */
    public IOrQueryWrapper<T> OR() {
        if (null == orWrapper) {
            orWrapper = new OrQueryWrapper<>(this);
        }
        return orWrapper;
    }


    /**
     * Sets the connector that where() stamps on each condition added afterwards, until or() or
     * orNew() changes it.
     */
    @Override
    public QueryWrapper<T> and() {
        ecs = "AND";
        return this;
    }

    @Override
    public QueryWrapper<T> or() {
        ecs = "OR";
        return this;
    }


    /**
     * Applies a grouping spec in a fixed order: group columns and aggregates first, then having
     * clauses, then group sorting. having() and groupSortbyAsc/Desc look fields up in groupby and
     * groupByAggfunMap, so this order is what lets them succeed.
     */
    @Override
    public QueryWrapper<T> addGroupByCondition(GroupByCondition groupByCondition) {
        if (null != groupByCondition) {
            String[] groupby = groupByCondition.getGroupby();
            String[] aggfun = groupByCondition.getAggfun();
            // groupby() reads aggfun.length unguarded, so both arrays must be present before it is
            // called.
            if (null != groupby && null != aggfun) {
                groupby(groupby, aggfun);
            }
            List<WhereCondition> havings = groupByCondition.getHavings();
            if (null != havings) {
                for (WhereCondition condition : havings) {
                    having(condition);
                }
            }
            String[] sortby = groupByCondition.getSortby();
            if (null != sortby) {
                Class<T> beanClass = service.getBeanClass();
                // Entries are normalised against the bean class before the suffix is stripped;
                // entries ending in neither ASC nor DESC are ignored.
                sortby = MapperUtil.fixedSortby(beanClass, sortby);
                for (String s : sortby) {
                    if (s.endsWith("ASC")) {
                        // Only the field or expression is passed on, because groupSortbyAsc
                        // appends its own direction after resolving the field to its aggregate
                        // expression.
                        s = s.replace("ASC", "").trim();
                        groupSortbyAsc(s);
                    } else if (s.endsWith("DESC")) {
                        s = s.replace("DESC", "").trim();
                        groupSortbyDesc(s);
                    }
                }
            }
        }
        return this;
    }

    @Override
    public QueryWrapper<T> andConditionGroup(ConditionGroup conditionGroup) {
        if (null != conditionGroup) {
            if (andConditionGroup == null) {
                andConditionGroup = new ArrayList<>();
            }
            andConditionGroup.add(conditionGroup);
        }
        return this;
    }

    /**
     * The single condition becomes its own AND group appended to the list, so it does not join the
     * group that where() is currently filling, although later where() calls will add to it since
     * it is now the last group.
     */
    @Override
    public QueryWrapper<T> andCondition(WhereCondition condition) {
        if (null != condition) {
            if (andConditionGroup == null) {
                andConditionGroup = new ArrayList<>();
            }
            ConditionGroup andCondition = new AndAndConditionGroup(condition);
            andConditionGroup.add(andCondition);
        }
        return this;
    }

    @Override
    public QueryWrapper<T> andConditions(List<WhereCondition> conditions) {
        if (null != conditions) {
            if (andConditionGroup == null) {
                andConditionGroup = new ArrayList<>();
            }
            ConditionGroup andCondition = new AndAndConditionGroup(conditions);
            andConditionGroup.add(andCondition);
        }
        return this;
    }

    @Override
    public QueryWrapper<T> andConditionGroupList(List<ConditionGroup> conditionList) {
        if (null != conditionList) {
            for (ConditionGroup group : conditionList) {
                andConditionGroup(group);
            }
        }
        return this;
    }

    /**
     * OR groups live in a separate list passed to the service as is; where() never adds to it.
     */
    @Override
    public QueryWrapper<T> orConditionGroup(ConditionGroup conditionGroup) {
        if (null != conditionGroup) {
            if (orConditionGroup == null) {
                orConditionGroup = new ArrayList<>();
            }
            orConditionGroup.add(conditionGroup);
        }
        return this;
    }

    @Override
    public QueryWrapper<T> orConditionGroupList(List<ConditionGroup> conditionList) {
        if (null != conditionList) {
            for (ConditionGroup group : conditionList) {
                orConditionGroup(group);
            }
        }
        return this;
    }

    /**
     * Copies a request-level filter into this wrapper: aliases, sorting, ignored, fixed and
     * selected fields, and lazy fields; any part that is null is skipped.
     */
    @Override
    public QueryWrapper<T> addQueryFilter(QueryFilter queryFilter) {
        if (null != queryFilter) {
            Map<String, String> aliasMap = queryFilter.getAliasMap();
            if (null != aliasMap) {
                for (String name : aliasMap.keySet()) {
                    alias(name, aliasMap.get(name));
                }
            }
            String[] sortbyArray = queryFilter.getSortby();
            if (null != sortbyArray) {
                for (String s : sortbyArray) {
                    //根据字段设置参数
                    s = MapperUtil.fixedSortby(service.getBeanClass(), s);
                    if (s.endsWith("ASC")) {
                        sortbyAsc(s);
                    } else if (s.endsWith("DESC")) {
                        sortbyDesc(s);
                    }
                }
            }
            String[] ignores = queryFilter.getIgnores();
            if (null != ignores) {
                ignores(ignores);
            }
            String[] fixeds = queryFilter.getFixeds();
            if (null != fixeds) {
                fixeds(fixeds);
            }
            String[] filters = queryFilter.getFilters();
            if (null != filters) {
                filters(filters);
            }
            String[] lazys = queryFilter.getLazys();
            if (null != lazys) {
                lazys(lazys);
            }
        }
        return this;
    }

    /**
     * The set is created even when the argument is null, which matters to listJson: an empty but
     * non-null set takes the merge branch there rather than being rebuilt from the group
     * aggregates.
     */
    @Override
    public QueryWrapper<T> filters(String... filters) {
        if (null == this.filters) {
            this.filters = new HashSet<>();
        }
        if (null != filters) {
            for (String i : filters) {
                this.filters.add(i);
            }
        }
        return this;
    }

    @Override
    public QueryWrapper<T> ignores(String... ignores) {
        if (null == this.ignores) {
            this.ignores = new HashSet<>();
        }
        if (null != ignores) {
            for (String i : ignores) {
                this.ignores.add(i);
            }
        }
        return this;
    }

    @Override
    public QueryWrapper<T> fixeds(String... fixeds) {
        if (null == this.fixeds) {
            this.fixeds = new HashSet<>();
        }
        if (null != fixeds) {
            for (String i : fixeds) {
                this.fixeds.add(i);
            }
        }
        return this;
    }

    /**
     * Starts a fresh AND group at the end of the list; because where() always writes into the last
     * group, the conditions added after this call land in the new group.
     */
    @Override
    public QueryWrapper<T> andNew() {
        if (andConditionGroup == null) {
            andConditionGroup = new ArrayList<>();
        }
        andConditionGroup.add(new AndAndConditionGroup());
        ecs = "AND";
        return this;
    }

    /**
     * The OR group is appended to andConditionGroup, not orConditionGroup, so where() fills it
     * like any other group; ecs becomes OR for the conditions that follow.
     */
    @Override
    public QueryWrapper<T> orNew() {
        if (andConditionGroup == null) {
            andConditionGroup = new ArrayList<>();
        }
        andConditionGroup.add(new OrOrConditionGroup());
        ecs = "OR";
        return this;
    }

    @Override
    public QueryWrapper<T> lastOr(WhereCondition... conditions) {
        return this;
    }

    /**
     * Each entry already carries its direction, for example humpToUnderline("createTime") followed
     * by " ASC".
     */
    private List<String> sortby = null;

    /**
     * A page of -1 is turned into no paging by listJson; json() and one() force page 0 with pager
     * 1.
     */
    private Integer page = null;

    private Integer pager = null;

    private Set<String> ignores = null;

    private Set<String> fixeds = null;

    private Set<String> filters = null;

    /**
     * Underscore column names to group by; having() rejects any field not in this list.
     */
    private List<String> groupby = null;

    private List<String> aggfun = null;


    /**
     * Select expressions of the form "func(col) AS col_func"; getDBeanClass reads the part after
     * "AS" to name the result fields.
     */
    private List<String> groupAlias = null;
    /**
     * Maps an underscore group column to its aggregate expression, for example dept_id to
     * count(dept_id); groupSortby, having and listJson all read it, and it is never null.
     */
    private Map<String, String> groupByAggfunMap = new HashMap<>();


    private List<String> groupSortby = null;

    private String[] lazys = null;

    private String cascade = null;

    private Boolean ignorePermissions = null;

    private List<ConditionGroup> orConditionGroup = null;

    private List<ConditionGroup> havingConditionGroup = null;

    private Map<String, String> aliasMap = null;

    private IService<T> service = null;

    protected String ecs = null; //所有之前的逻辑运算符

    /**
     * Groups the conditions from where() and the and* methods; where() always writes into the last
     * group.
     */
    protected List<ConditionGroup> andConditionGroup = null;

    @Override
    public QueryWrapper<T> frame(String field, Object startValue, Object endValue) {
        where(new BetweenCondition(field, startValue, endValue));
        return this;
    }

    /**
     * Matches rows whose range covers the value: beginField <= value and endField >= value, placed
     * in a group of their own.
     */
    @Override
    public QueryWrapper<T> period(String beginField, String endField, Object value) {
        AndAndConditionGroup conditionGroup = new AndAndConditionGroup();
        conditionGroup.addCondition(new LeCondition(beginField, value));
        conditionGroup.addCondition(new GeCondition(endField, value));
        andConditionGroup(conditionGroup);
        return this;
    }

    /**
     * A comma-separated field list becomes one group of LIKE conditions, for example "name,code"
     * gives an AndOrConditionGroup with LIKE on name and on code; a single field goes through
     * where() instead.
     */
    @Override
    public QueryWrapper<T> searchby(String searchby, String keywords) {
        String[] keys = searchby.split(",");
        if (keys.length > 1) {
            AndOrConditionGroup conditionGroup = new AndOrConditionGroup();
            for (String key : keys) {
                conditionGroup.addCondition(new LikeCondition(key, keywords));
            }
            andConditionGroup(conditionGroup);
        } else {
            where(new LikeCondition(searchby, keywords));
        }
        return this;
    }

    /**
     * Names already ending in ASC are stored unchanged; others are converted with humpToUnderline
     * and suffixed, so "createTime" is stored as humpToUnderline("createTime") + " ASC".
     */
    @Override
    public QueryWrapper<T> sortbyAsc(String name) {
        if (null != name) {
            if (null == this.sortby) {
                this.sortby = new ArrayList<>();
            }
            if (!name.endsWith("ASC")) {
                name = NameUtil.humpToUnderline(name) + " ASC";
            }
            this.sortby.add(name);
        }
        return this;
    }

    @Override
    public QueryWrapper<T> sortbyDesc(String name) {
        if (null != name) {
            if (null == this.sortby) {
                this.sortby = new ArrayList<>();
            }
            if (!name.endsWith("DESC")) {
                name = NameUtil.humpToUnderline(name) + " DESC";
            }
            this.sortby.add(name);
        }
        return this;
    }

    @Override
    public QueryWrapper<T> page(Integer page, Integer pager) {
        this.page = page;
        this.pager = pager;
        return this;
    }

    @Override
    public QueryWrapper<T> lazys(String... lazys) {
        // The caller's array is stored by reference, not copied.
        this.lazys = lazys;
        return this;
    }


    @Override
    public QueryWrapper<T> ignorePermissions(boolean ignorePermissions) {

        this.ignorePermissions = ignorePermissions;
        return this;
    }


    /**
     * When no map exists yet, the caller's map itself is kept, so later alias() calls write into
     * it; once a map exists, the argument's entries are copied in and it must not be null.
     */
    @Override
    public QueryWrapper<T> aliasMap(Map<String, String> aliasMap) {
        if (null != this.aliasMap) {
            for (String key : aliasMap.keySet()) {
                this.aliasMap.put(key, aliasMap.get(key));
            }
        } else {
            this.aliasMap = aliasMap;
        }
        return this;
    }

    @Override
    public QueryWrapper<T> alias(String oldName, String newName) {
        if (null == this.aliasMap) {
            this.aliasMap = new HashMap<>();
        }
        this.aliasMap.put(oldName, newName);
        return this;
    }

    private List<LeftJoinCondition> joinConditionList = null;


    /**
     * Joins are kept in call order, and a null argument is stored as is.
     */
    @Override
    public QueryWrapper<T> leftJoin(LeftJoinCondition leftJoinCondition) {
        if (null == this.joinConditionList) {
            this.joinConditionList = new ArrayList<>();

        }
        this.joinConditionList.add(leftJoinCondition);
        return this;
    }


    /**
     * Makes sure there is at least one group, then adds the condition to the last group whatever
     * its kind, including groups appended by andConditionGroup, period, searchby or orNew. If no
     * connector has been chosen yet, AND is the default.
     */
    protected QueryWrapper<T> where(WhereCondition whereCondition) {

        if (andConditionGroup == null) {
            andConditionGroup = new ArrayList<>();
        }
        if (andConditionGroup.size() == 0) {
            andConditionGroup.add(new AndAndConditionGroup());
        }
        int lastIndex = andConditionGroup.size() - 1;
        ConditionGroup last = andConditionGroup.get(lastIndex);
        if (null == ecs) {
            and();
        }
        whereCondition.ecs = ecs;
        last.addCondition(whereCondition);
        return this;
    }

    /**
     * Adds one equality per key that ReflectUtil.getBeanKeyValue returns for the bean; nothing is
     * added when it returns null or an empty map.
     */
    public IQueryWrapper<T> byBean(T t) {
        Map<String, Object> kv = ReflectUtil.getBeanKeyValue(t);
        if (null != kv && kv.size() > 0) {
            for (String key : kv.keySet()) {

                eq(key, kv.get(key));
            }
        }
        return this;
    }

    @Override
    public QueryWrapper<T> eq(String key, Object value) {

        where(new EqCondition(key, value));

        return this;
    }

    @Override
    public QueryWrapper<T> ne(String key, Object value) {

        where(new NeCondition(key, value));
        return this;
    }

    /**
     * Several values are passed as an array, exactly one through the single-value constructor, and
     * an empty array adds no condition; values itself must not be null.
     */
    @Override
    public QueryWrapper<T> in(String key, Object... values) {
        if (values.length > 1) {
            where(new InCondition(key, values));
            return this;
        }
        if (values.length == 1) {
            where(new InCondition(key, values[0]));
        }
        return this;
    }

    @Override
    public QueryWrapper<T> notIn(String key, Object... values) {
        if (values.length > 1) {
            where(new NotInCondition(key, values));
            return this;
        }
        if (values.length == 1) {
            where(new NotInCondition(key, values[0]));
        }
        return this;
    }

    @Override
    public QueryWrapper<T> like(String key, String value) {

        where(new LikeCondition(key, value));

        return this;
    }

    @Override
    public QueryWrapper<T> notLike(String key, String value) {

        where(new NotLikeCondition(key, value));

        return this;
    }

    @Override
    public QueryWrapper<T> startsWith(String key, String value) {
        where(new StartsWithCondition(key, value));
        return this;
    }

    @Override
    public QueryWrapper<T> endsWith(String key, String value) {
        where(new EndsWithCondition(key, value));
        return this;
    }

    @Override
    public QueryWrapper<T> gt(String key, Object value) {

        where(new GtCondition(key, value));
        return this;
    }

    @Override
    public QueryWrapper<T> ge(String key, Object value) {

        where(new GeCondition(key, value));
        return this;
    }

    @Override
    public QueryWrapper<T> lt(String key, Object value) {

        where(new LtCondition(key, value));
        return this;
    }

    @Override
    public QueryWrapper<T> le(String key, Object value) {

        where(new LeCondition(key, value));
        return this;
    }

    @Override
    public QueryWrapper<T> isNull(String key) {

        where(new IsNullCondition(key));
        return this;
    }

    @Override
    public QueryWrapper<T> isNotNull(String key) {

        where(new IsNotNullCondition(key));
        return this;
    }

    @Override
    public QueryWrapper<T> between(String key, Object value1, Object value2) {

        where(new BetweenCondition(key, value1, value2));
        return this;
    }

    @Override
    public QueryWrapper<T> notBetween(String key, Object value1, Object value2) {
        where(new NotBetweenCondition(key, value1, value2));
        return this;
    }

    /**
     * Same condition type as findInSet, but built without a separator argument.
     */
    @Override
    public QueryWrapper<T> setin(String field, String value) {

        where(new FindInSetCondition(field, value));
        return this;
    }


    @Override
    public QueryWrapper<T> findInSet(String field, String value, String separator) {

        where(new FindInSetCondition(field, value, separator));
        return this;
    }

    /**
     * Adds every group field as an underscore column, then walks aggfun by index. The aggregate at
     * position i applies to groupby[i], or to groupby[0] once aggfun is longer than groupby.
     */
    protected QueryWrapper<T> groupby(String[] groupby, String[] aggfun) {
        if (null != groupby && groupby.length > 0) {
            initGroupBy();
            for (String g : groupby) {
                this.groupby.add(NameUtil.humpToUnderline(g));
            }
            for (int i = 0; i < aggfun.length; i++) {
                String field = null;
                // An index past the end of groupby throws, and the catch falls back to the first
                // group field.
                try {
                    field = groupby[i];
                } catch (Exception e) {
                    field = groupby[0];
                }
                String agg = aggfun.length >= i ? aggfun[i] : "count";
                // The plain names delegate to groupCount, groupAvg and the other group methods,
                // which append the field and its aggregate to the lists and set its map entry.
                switch (agg) {
                    case "count":
                        groupCount(field);
                        break;
                    case "avg":
                        groupAvg(field);
                        break;
                    case "sum":
                        groupSum(field);
                        break;
                    case "min":
                        groupMin(field);
                        break;
                    case "max":
                        groupMax(field);
                        break;
                    // Handles the "func(col)" forms, where the column inside the brackets is
                    // aggregated. With groupby ["deptId"] and aggfun ["count", "sum(salary)"]: i=0
                    // calls groupCount("deptId"); i=1 falls back to deptId, adds "sum(salary)" and
                    // "sum(salary) AS salary_sum" after humpToUnderline, and putIfAbsent leaves
                    // dept_id mapped to count(dept_id). A string that matches no form adds
                    // nothing.
                    default:
                        String key = NameUtil.humpToUnderline(field);
                        int size = this.aggfun.size();
                        if (agg.startsWith("count(") && agg.endsWith(")")) {
                            field =  NameUtil.humpToUnderline( agg.substring("count(".length(), agg.length() - 1) );
                            this.aggfun.add("count("+field+")");
                            groupAlias.add("count("+field+") AS " + field + "_count");
                        } else if (agg.startsWith("avg(") && agg.endsWith(")")) {
                            field = NameUtil.humpToUnderline(agg.substring("avg(".length(), agg.length() - 1) );
                            this.aggfun.add("avg("+field+")");
                            groupAlias.add("avg("+field+") AS " + field + "_avg");
                        } else if (agg.startsWith("sum(") && agg.endsWith(")")) {
                            field = NameUtil.humpToUnderline(agg.substring("sum(".length(), agg.length() - 1) );
                            this.aggfun.add("sum("+field+")");
                            groupAlias.add("sum("+field+") AS " + field + "_sum");
                        } else if (agg.startsWith("min(") && agg.endsWith(")")) {
                            field = NameUtil.humpToUnderline(agg.substring("min(".length(), agg.length() - 1) );
                            this.aggfun.add("min("+field+")");
                            groupAlias.add("min("+field+") AS " + field + "_min");
                        } else if (agg.startsWith("max(") && agg.endsWith(")")) {
                            field = NameUtil.humpToUnderline(agg.substring("max(".length(), agg.length() - 1) );
                            this.aggfun.add("max("+field+")");
                            groupAlias.add("max("+field+") AS " + field + "_max");
                        }else if (agg.startsWith("json_arrayagg(") && agg.endsWith(")")) {
                            field = NameUtil.humpToUnderline(agg.substring("json_arrayagg(".length(), agg.length() - 1) );
                            this.aggfun.add("json_arrayagg("+field+")");
                            groupAlias.add("json_arrayagg("+field+") AS " + field + "_json_arrayagg");
                        }
                        // A size change shows that a form matched; the map entry is keyed by the
                        // group field, not by the aggregated column.
                        if (this.aggfun.size() > size) {
                            // 超出分组字段个数的聚合落在第一个分组字段上，不覆盖它自己的聚合
                            groupByAggfunMap.putIfAbsent(key, this.aggfun.get(size));
                        }
                        break;
                }
            }
        }
        return this;
    }

    /**
     * The three select lists are created together so they stay usable in parallel;
     * groupByAggfunMap is created with the wrapper and needs no setup here.
     */
    private void initGroupBy() {
        if (null == groupby) {
            groupby = new ArrayList<>();
        }

        if (null == aggfun) {
            aggfun = new ArrayList<>();
        }

        if (null == groupAlias) {
            groupAlias = new ArrayList<>();
        }
    }


    /**
     * Groups by the field and counts it, recording count(field) as its aggregate so that having
     * and groupSortby can refer to the field by name.
     */
    @Override
    public QueryWrapper<T> groupCount(String field) {
        field = NameUtil.humpToUnderline(field);
        initGroupBy();
        groupby.add(field);
        aggfun.add("count(" + field + ")");
        groupAlias.add("count(" + field + ") AS " + field + "_count");
        groupByAggfunMap.put(field, "count(" + field + ")");
        return this;
    }

    @Override
    public QueryWrapper<T> groupMax(String field) {
        field = NameUtil.humpToUnderline(field);
        initGroupBy();
        groupby.add(field);
        aggfun.add("max(" + field + ")");
        groupAlias.add("max(" + field + ") AS " + field + "_max");
        groupByAggfunMap.put(field, "max(" + field + ")");
        return this;
    }

    /**
     * Adds only the aggregate: no group column and no map entry, so groupSortby can reach it only
     * when given the expression "max(col)" itself.
     */
    @Override
    public QueryWrapper<T> groupMaxAgg(String field) {
        field = NameUtil.humpToUnderline(field);
        initGroupBy();
        aggfun.add("max(" + field + ")");
        groupAlias.add("max(" + field + ") AS " + field + "_max");
        return this;
    }

    @Override
    public QueryWrapper<T> groupMin(String field) {
        field = NameUtil.humpToUnderline(field);
        initGroupBy();
        groupby.add(field);
        aggfun.add("min(" + field + ")");
        groupAlias.add("min(" + field + ") AS " + field + "_min");
        groupByAggfunMap.put(field, "min(" + field + ")");
        return this;
    }

    @Override
    public QueryWrapper<T> groupSum(String field) {
        field = NameUtil.humpToUnderline(field);
        initGroupBy();
        groupby.add(field);
        aggfun.add("sum(" + field + ")");
        groupAlias.add("sum(" + field + ") AS " + field + "_sum");
        groupByAggfunMap.put(field, "sum(" + field + ")");
        return this;
    }

    @Override
    public QueryWrapper<T> groupAvg(String field) {
        field = NameUtil.humpToUnderline(field);
        initGroupBy();

        groupby.add(field);
        aggfun.add("avg(" + field + ")");
        groupAlias.add("avg(" + field + ") AS " + field + "_avg");
        groupByAggfunMap.put(field, "avg(" + field + ")");
        return this;
    }


    /**
     * Text containing both brackets is taken as an expression and used as is. A plain name is
     * replaced by its aggregate, so "deptId" after groupCount("deptId") becomes "count(dept_id)
     * ASC". An ungrouped name throws AppErrorException.
     */
    @Override
    public QueryWrapper<T> groupSortbyAsc(String field) {
        if (null == groupSortby) {
            groupSortby = new ArrayList<>();
        }
        field = NameUtil.humpToUnderline(field);
        if (field.indexOf("(") != -1 && field.indexOf(")") != -1) {
            groupSortby.add(field + " ASC");
        } else {
            if (null == groupByAggfunMap.get(field)) {
                throw new AppErrorException(" 分组字段不存在" + field);
            }
            groupSortby.add(groupByAggfunMap.get(field) + " ASC");
        }
        return this;
    }

    /**
     * Same resolution as groupSortbyAsc, with DESC appended.
     */
    @Override
    public QueryWrapper<T> groupSortbyDesc(String field) {
        if (null == groupSortby) {
            groupSortby = new ArrayList<>();
        }
        field = NameUtil.humpToUnderline(field);
        if (field.indexOf("(") != -1 && field.indexOf(")") != -1) {
            groupSortby.add(field + " DESC");
        } else {
            if (null == groupByAggfunMap.get(field)) {
                throw new AppErrorException(" 分组字段不存在" + field);
            }
            groupSortby.add(groupByAggfunMap.get(field) + " DESC");
        }
        return this;
    }


    /**
     * Copies the condition and points the copy at the field's aggregate expression. having(new
     * GtCondition("deptId", 5)) after groupCount("deptId") is stored with field count(dept_id),
     * and every having becomes its own AND group.
     */
    @Override
    public QueryWrapper<T> having(WhereCondition condition) {
        if (null == havingConditionGroup) {
            havingConditionGroup = new ArrayList<>();
        }
        String field = condition.getFiled();
        field = NameUtil.humpToUnderline(field);
        // Only fields already in groupby are allowed, so grouping must come before the having
        // clauses.
        if (null == groupby || !groupby.contains(field)) {
            throw new AppErrorException(" having 条件字段" + field + " 不在group 范围中");
        }
        try {
            // The condition's class needs an accessible no-arg constructor; if creating it fails,
            // the stack trace is printed and the condition is dropped without an error.
            WhereCondition gCondition = condition.getClass().newInstance();
            gCondition.setEcs(condition.getEcs());
            gCondition.setFiled(groupByAggfunMap.get(field));
            gCondition.setSeparator(condition.getSeparator());
            gCondition.setSymbol(condition.getSymbol());
            gCondition.setValueType(condition.getValueType());
            gCondition.setValue(condition.getValue());
            gCondition.setValue2(condition.getValue2());
            gCondition.setValues(condition.getValues());
            havingConditionGroup.add(new AndAndConditionGroup(gCondition));
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return this;
    }

    private Integer total;

    /**
     * Passes state straight to the service without listJson's adjustments, so page -1, the
     * group-driven filters and fixeds are not applied here; the count is also kept in the total
     * field.
     */
    @Override
    public Integer total() {
        total = service.getTotal(page, pager, filters, joinConditionList, andConditionGroup, orConditionGroup,
                havingConditionGroup, aliasMap, groupby, aggfun, groupAlias, groupSortby, lazys, cascade, ignorePermissions);
        return total;
    }

    /**
     * Returns null, not an empty list, when no rows come back. Each JSON row is mapped onto the
     * class from getDBeanClass so that aggregate and alias columns have fields to land in.
     */
    @Override
    public List<T> list() {
        List<T> result = null;
        List<JSONObject> list = listJson();
        if (null != list && list.size() > 0) {
            result = new ArrayList<>();
            Class<T> resultClass = getDBeanClass(service.getBeanClass(), groupAlias, aliasMap, groupby, fixeds);
            for (JSONObject json : list) {
                T bean = JsonUtil.toBean(json, resultClass);
                result.add(bean);
            }
        }
        return result;
    }


    /**
     * Replaces any earlier field selection with just the two fields. Rows with a null key are
     * skipped, and a repeated key keeps its first position in the LinkedHashMap but takes the
     * later row's value. The casts are unchecked, so a wrong K or V fails only where the caller
     * uses the entries.
     */
    public <K, V> Map<K, V> map(String keyField, String valueField) {
        filters = new HashSet<>(Arrays.asList(keyField, valueField));
        List<T> list = this.list();
        Map<K, V> map = new LinkedHashMap<>();
        if (null != list) {
            for (T t : list) {
                Object keyObject = t.getFieldValue(keyField);
                Object valueObject = t.getFieldValue(valueField);
                if (null != keyObject) {
                    K k = (K) keyObject;
                    V v = null;
                    if (null != valueObject) {
                        v = (V) valueObject;
                    }
                    map.put(k, v);
                }
            }
        }
        return map;
    }

    /**
     * Keeps the current field selection and maps each key to its whole bean, with the same
     * skipping of null keys and overwriting of repeated keys.
     */
    public <K, V> Map<K, V> map(String keyField) {

        List<T> list = this.list();
        Map<K, V> map = new LinkedHashMap<>();
        if (null != list) {
            for (T t : list) {
                Object keyObject = t.getFieldValue(keyField);

                if (null != keyObject) {
                    K k = (K) keyObject;
                    V v = (V) t;
                    map.put(k, v);
                }
            }
        }
        return map;
    }


    /**
     * Changes shared state before querying: page -1 clears paging, and grouped aggregates plus
     * fixed fields are merged into filters. These changes stay on the wrapper, so a later call
     * sees them.
     */
    public List<JSONObject> listJson() {
        if (null != page && page == -1) {
            page = null;
            pager = null;
        }
        // When grouping is recorded in the map, each group column and its aggregate expression
        // must be selected: a null filters is built from them, and an existing one is extended.
        if (null != groupByAggfunMap && groupByAggfunMap.size() > 0) {
            if (null == filters && null != groupByAggfunMap && groupByAggfunMap.size() > 0) {
                filters = new HashSet<>(groupByAggfunMap.keySet());
                filters.addAll(groupByAggfunMap.values());
            } else if (null != filters && null != groupByAggfunMap && groupByAggfunMap.size() > 0) {
                Set<String> keySet = groupByAggfunMap.keySet();
                Collection<String> values = groupByAggfunMap.values();
                for (String key : keySet) {
                    if (!filters.contains(key)) {
                        filters.add(key);
                    }
                }

                for (String value : values) {
                    if (!filters.contains(value)) {
                        filters.add(value);
                    }
                }
            }
        }
        // Fixed fields are merged only into a non-empty selection; with no selection, nothing is
        // added.
        if (fixeds != null && fixeds.size() > 0) {
            if (null != filters && filters.size() > 0) {
                filters.addAll(fixeds);
            }
        }
        String[] sortbyArray = null;
        if (null != sortby) {
            sortbyArray = sortby.toArray(new String[0]);
        }
        String[] ignoresArray = null;
        if (null != ignores) {
            ignoresArray = ignores.toArray(new String[0]);
        }
        return service.getList(sortbyArray, page, pager, filters, joinConditionList, andConditionGroup,
                orConditionGroup, havingConditionGroup, aliasMap, groupby, aggfun, groupAlias, groupSortby, lazys, ignoresArray,
                cascade, ignorePermissions);
    }


    /**
     * Selects only the given field and reads it from each row under its camel-case key. A row
     * whose value cannot convert directly is read as a JSON array and converted from that. Null
     * rows give null entries, and the result is null when there are no rows.
     */
    @Override
    public <V> List<V> listValue(String field, Class<V> type) {
        filters = new HashSet<>();
        filters.add(field);
        String key = NameUtil.underlineToHump(field);
        List<JSONObject> jsonList = listJson();
        List<V> list = null;
        if (null != jsonList && jsonList.size() > 0) {
            list = new ArrayList<>();
            for (JSONObject json : jsonList) {
                V v = null;
                if (null != json) {
                    try {
                        v = json.getObject(key, type);
                    } catch (Exception e) {
                        // If the array path also fails, the first exception is rethrown so that
                        // the caller sees the original conversion error.
                        try {
                            JSONArray array = json.getJSONArray(key);
                            v = array.toJavaObject(type);
                        } catch (Exception e1) {
                            throw e;// 无法转换时报告原错误
                        }
                    }
                }
                list.add(v);
            }
        }
        return list;
    }

    /**
     * Forces page 0 with pager 1 so that at most one row is fetched; these values stay set on the
     * wrapper.
     */
    public JSONObject json() {
        JSONObject result = null;
        page = 0;
        pager = 1;
        List<JSONObject> list = listJson();
        if (null != list && list.size() > 0) {
            result = list.get(0);
        }

        return result;

    }

    /**
     * Replaces the field selection with the single field, fetches the first row through json(),
     * and reads the value under the camel-case key.
     */
    @Override
    public <V> V oneValue(String field, Class<V> type) {
        filters = new HashSet<>();
        filters.add(field);
        String key = NameUtil.underlineToHump(field);
        V result = null;
        JSONObject json = json();
        if (null != json) {
            result = json.getObject(key, type);
        }

        return result;
    }

    /**
     * Forces page 0 and pager 1 like json(), then returns the first mapped bean, or null when
     * there are no rows.
     */
    @Override
    public T one() {
        T result = null;
        page = 0;
        pager = 1;
        List<T> list = this.list();
        if (null != list && list.size() > 0) {
            result = list.get(0);
        }

        return result;
    }


    /**
     * Returns the bean class unchanged when there are no group aliases, no alias map and no fixed
     * fields. Otherwise it collects extra result fields with their types for MemoryClass; the
     * groupby argument is not read.
     */
    private Class<T> getDBeanClass(Class<T> parent, List<String> groupAlias, Map<String, String> aliasMap,
                                   List<String> groupby, Set<String> fixeds) {
        if (null == groupAlias && null == aliasMap && null == fixeds) {
            return parent;
        }
        Map<String, Class<?>> fields = new HashMap<>();
        if (null != groupAlias && groupAlias.size() > 0) {
            for (int i = 0; i < groupAlias.size(); i++) {
                String alias = groupAlias.get(i);
                // The name comes from the text after "AS": "count(dept_id) AS dept_id_count" gives
                // underlineToHump("dept_id_count"), which is typed Integer by the check below.
                String name = NameUtil.underlineToHump(alias.split("AS")[1].trim());
                // The checks run in order, so a name containing "Count" is always typed Integer,
                // even when it also contains Max, Min or Avg.
                if (name.indexOf("Count") != -1) {
                    fields.put(name, Integer.class);
                } else if (name.indexOf("Max") != -1 || name.indexOf("Min") != -1 || name.indexOf("Avg") != -1) {
                    Class<?> type = null;
                    try {
                        // Drops the three-letter suffix to find the source column, so salaryMax
                        // looks up salary and takes its type; if the lookup fails, String is used.
                        String fieldName = name.substring(0, name.length() - 3);
                        type = EvvavioBeanMetaUtil.getBeanColumn(parent, fieldName).getType();
                    } catch (Exception e) {
                        type = String.class;
                    }
                    fields.put(name, type);
                } else if (name.indexOf("JsonArrayagg") != -1) {
                    fields.put(name, ArrayList.class);
                } else {
                    fields.put(name, String.class);
                }

            }
        }
        // An aliased column gets the type of its original column under the new name; unlike the
        // aggregate case, lookup exceptions here propagate to the caller.
        if (null != aliasMap && aliasMap.size() > 0) {
            for (String name : aliasMap.keySet()) {
                String field = aliasMap.get(name);
                Class<?> type = EvvavioBeanMetaUtil.getBeanColumn(parent, NameUtil.underlineToHump(name)).getType();
                fields.put(field, type);
            }
        }
        // Fixed fields are typed from their bean columns, and lookup exceptions propagate here as
        // well.
        if (null != fixeds) {
            for (String field : fixeds) {
                Class<?> type = EvvavioBeanMetaUtil.getBeanColumn(parent, NameUtil.underlineToHump(field)).getType();
                fields.put(field, type);
            }
        }
        // The collected name-to-type map is passed with the bean class to MemoryClass.getClass,
        // and list() maps each JSON row onto the class it returns.
        return MemoryClass.getClass(parent, fields);
    }


}
