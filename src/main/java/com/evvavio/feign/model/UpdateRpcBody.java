package com.evvavio.feign.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Getter;
import lombok.Setter;

/**
 * rpc/update：有 id 时按 id 修改（json.id 须等于 id），否则按条件修改
 */
@Getter
@Setter
public class UpdateRpcBody extends RpcBody {

    private String id;

    private JSONObject json;
}
