/*
 * Base request body shared by every rpc call, serialized to JSON by fastjson before sending.
 */
package com.evvavio.feign.model;

import com.evvavio.feign.enums.RpcMethodName;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.WhereCondition;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 远程调用请求体基类：方法名与条件（RpcController 把 whereCondition / whereConditionList 并入一个 AND 组，
 * 追加在 conditionGroupList 之后）
 */
@Getter
@Setter
public class RpcBody {

    /**
     * JoyaFeignService sets this on every body it sends.
     */
    private RpcMethodName methodName;

    /**
     * Receives the AND condition groups in JoyaFeignService's query bodies.
     */
    private List<ConditionGroup> conditionGroupList;

    private WhereCondition whereCondition;

    private List<WhereCondition> whereConditionList;

    private ConditionGroup conditionGroup;
}
