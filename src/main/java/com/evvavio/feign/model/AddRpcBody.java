/*
 * Add request body carrying a single object or a batch, plus cascade names.
 */
package com.evvavio.feign.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Getter;
import lombok.Setter;

/**
 * rpc/add：json 单个添加，jsonArray 批量添加
 */
@Getter
@Setter
public class AddRpcBody extends RpcBody {

    private JSONObject json;

    private JSONArray jsonArray;

    /**
     * JoyaFeignService fills this only for single-object adds.
     */
    private String[] cascades;
}
