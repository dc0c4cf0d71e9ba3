/*
 * Keeps logged-in users as JSON objects keyed by token in a CacheMap created on first use with a
 * five-hour timeout and the TTI type. putUser converts any object to JSON and stamps it with its
 * token, getUser puts a found entry back under its token on every hit, and removeUser drops it.
 * With mutual set, the same JSON is also kept under the user's id so that a newer login can evict
 * the older token's entry.
 */
package com.evvavio.service;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.util.CacheMap;

import org.springframework.stereotype.Service;

@Service
public class UserCacheService {

    /**
     * 5小时: 60*60*1000*5
     */
    private long timeout = 60*60*1000*5L;
    //userMap
    private CacheMap<String, JSONObject> cacheMap;
    //是否互相缓存
    private boolean mutual = false;

    public synchronized CacheMap<String, JSONObject> getUserCache(){
        // Created on first use; synchronized so concurrent first calls share one map.
        if(null == cacheMap) cacheMap = new CacheMap<>(timeout, CacheMap.Type.TTI);
        return cacheMap;
    }

    public String putUser(String token,Object obj){

        // When obj is already a JSONObject it is used as-is, so the "token" put below also changes
        // the caller's object.
        JSONObject user = obj2json(obj);

        user.put("token", token);

        getUserCache().put(token, user);
        //设置互相缓存
        if(mutual) {
            String id = user.getString("id");
            // With mutual set, an entry for the id is replaced only when one already exists, and
            // the older entry's token key is removed first.
            JSONObject old = getUserCache().get(id);
            if(null != old) {
                getUserCache().remove(old.getString("token"));
                getUserCache().remove(old.getString("id"));
                getUserCache().put(id, user);
            }
        }
        return token;
    }

    public JSONObject getUser(String token){
        JSONObject element = getUserCache().get(token);
        if(null != element) this.updateTokenTime(element);
        return element;
    }

    public void removeUser(String token){
        if(mutual) {
            JSONObject user = getUser(token);
            if(null != user) getUserCache().remove(user.getString("id"));
        }
        getUserCache().remove(token);
    }

    /**
     * Returns null for null input.
     */
    public JSONObject obj2json(Object obj) {
        JSONObject json = null;
        if(null != obj) {
            if(obj instanceof JSONObject) json = (JSONObject)obj;
            else json = (JSONObject)JSONObject.toJSON(obj);
        }
        return json;
    }

    /**
     * Re-puts the entry under its stored token, and under its id when mutual is set, which getUser
     * relies on to refresh the entry.
     */
    private void updateTokenTime(JSONObject user){
        String token = user.getString("token");
        getUserCache().put(token, user);
        if(mutual) {
            String id = user.getString("id");
            getUserCache().put(id, user);
        }
    }

    /**
     * 更新token时间
     * @param token
     * @return 0:更新成功 -1:无法更新
     */
    public Integer updateTokenTime(String token){
        Integer code = -1;
        JSONObject user = getUser(token);
        if(null != user) {
            getUserCache().put(token, user);
            if(mutual) {
                String id = user.getString("id");
                getUserCache().put(id, user);
            }
            code = 0;
        }
        return code;
    }
}
