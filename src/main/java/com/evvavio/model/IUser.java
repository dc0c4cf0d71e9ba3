package com.evvavio.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 当前登录用户 (由用户 JSON 转换而来，jsonUser 保留完整的用户 JSON)。
 */
public interface IUser {

    String getId();

    String getNickname();

    String getToken();

    JSONObject getJsonUser();

    void setJsonUser(JSONObject jsonUser);
}
