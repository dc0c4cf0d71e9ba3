/*
 * Table-mapped definition of one query interface whose fields are plain Lombok properties;
 * getResultTypeClass is the only logic and turns resultType into the Class that each result row is
 * built as.
 */
package com.evvavio.cms.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.evvavio.exception.AppErrorException;
import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询接口定义（远程 cms 服务）：uri 对应 /{project}/{version}/{module}/report/api 之后的路径，
 * sql 以 #{参数名} 引用 params 声明的参数
 */
@Getter
@Setter
@EvvavioTable(name = "cms_query_api", comment = "查询接口")
public class QueryApi extends BaseBean {

    private String name;

    private String uri;

    private String module;

    private String version;

    private String sql;

    private List<QueryParam> params;

    /** true 返回列表，false 返回一行 */
    private Boolean isMultipleResults;

    /** 列表时是否同时返回总数 */
    private Boolean isReturnTotal;

    /** 每行结果的类名，空为 HashMap */
    private String resultType;

    /** 前置回调类名（public Map callback(Map)） */
    private String beforeCall;

    /** 后置回调类名（public Object callback(结果, HashMap)） */
    private String afterCall;

    /**
     * Marked serialize=false so fastjson neither emits a derived resultTypeClass property nor runs
     * Class.forName when the bean is serialized.
     */
    @JSONField(serialize = false)
    public Class<?> getResultTypeClass() {
        // Null, empty and whitespace-only resultType all fall back to HashMap.
        if (null == resultType || resultType.trim().isEmpty()) {
            return HashMap.class;
        }
        try {
            return Class.forName(resultType.trim());
        } catch (ClassNotFoundException e) {
            // A name that trims to an unknown class fails here with the api uri in the message,
            // not as a checked ClassNotFoundException.
            throw new AppErrorException("Api:" + uri + " 的结果类型[" + resultType + "]不存在");
        }
    }
}
