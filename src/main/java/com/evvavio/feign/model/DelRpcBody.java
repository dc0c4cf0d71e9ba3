package com.evvavio.feign.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Getter;
import lombok.Setter;

/**
 * rpc/del：delete 按 id 删除，deleteBy 按 whereCondition / whereConditionList 删除；json 为删除时的对象属性
 */
@Getter
@Setter
public class DelRpcBody extends RpcBody {

    private String id;

    private JSONObject json;
}
