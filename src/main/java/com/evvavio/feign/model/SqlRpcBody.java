/*
 * Request body for the rpc/sql operations, adding only sqlBean to the inherited fields.
 */
package com.evvavio.feign.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Getter;
import lombok.Setter;

/**
 * rpc/sql/*：sqlBean 含 "sql" 与其命名参数
 */
@Getter
@Setter
public class SqlRpcBody extends RpcBody {

    private JSONObject sqlBean;
}
