/*
 * Resolves the caller's user for the current request and works out per-table and per-key data
 * permissions, using local caches and the auth gateway. getUser takes the token from the request
 * and serves the user from UserCacheService with a heartbeat to the gateway, or fetches and caches
 * the user on a miss. addUser and removeUser push logins and logouts to the same gateway path.
 * getTablePermission builds a token's permission map once from the user's page menu tree and falls
 * back to default codes for tables the tree does not name.
 */
package com.evvavio.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.evvavio.cms.model.User;
import com.evvavio.exception.AppErrorException;
import com.evvavio.feign.service.HttpRequestFeignService;
import com.evvavio.feign.service.JoyaFeignService;
import com.evvavio.model.IUser;
import com.evvavio.model.sql.TokenBeanPermission;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.model.web.Response;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.CacheMap;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.ThreadLocalUserUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenUserService {
    private final static Logger log = LoggerFactory.getLogger(TokenUserService.class);

    private long permissionsTimeout = 300*60*1000L;//5小时

    private long beatTimeout = 5*60*1000;//5分钟

    private Integer defaultPermissionCode = 2;//默认权限

    @Autowired
    private JoyaFeignService<User> feignService;

    @Autowired
    private HttpRequestFeignService httpService;

    /**
     * Column names passed unchanged into every TokenBeanPermission built here, both from the menu
     * tree and as defaults.
     */
    private String deptIdColumn = "data_owner_dept_id";

    private String userIdColumn = "data_owner_user_id";

    @Autowired
    private UserCacheService userCacheService;

    /**
     * 表权限缓存：token -> 各表的增删改查权限
     */
    private CacheMap<String, Map<String, TokenBeanPermission>> tablePermissionsCache = new CacheMap<>(permissionsTimeout);

    /**
     * Looked up by getKeyPermissions under "token_menuCode_dirCode_key" strings.
     */
    private CacheMap<String, List<WhereCondition>> keyPermissionsCache = new CacheMap<>(permissionsTimeout);

    /**
     * Shared by two kinds of entries: request tokens mapped to themselves as heartbeat flags, and
     * project/user strings mapped to tokens from getSystemToken and getUserToken.
     */
    private CacheMap<String, String> beatCache = new CacheMap<>(beatTimeout);

    /**
     * Returns null when the request carries no token, or when the gateway does not return code 0
     * with a non-null user.
     */
    public IUser getUser() {
    	
        HttpServletRequest request = ApplicationContextHelp.getRequest();
        String token = getToken(request);
        IUser user = null;
        if(null != token) {
            //获取缓存
            JSONObject jsonUser = userCacheService.getUser(token);
            if(null != jsonUser) {
                // A heartbeat goes to the gateway only when beatCache holds no flag for this
                // token, so repeated calls while the flag is held make no gateway call.
                String flag = beatCache.get(token);
                if(null == flag) {
                    //心跳
                    beatCache.put(token, token);
                    String url = feignService.getAppGatewatHttp() + "/auth/users/beat/" + feignService.getProject() + "/" + token;
                    Map<String, Object> headers = getHeaders();
                    httpService.get4url(url, headers, new TypeReference<Void>() {
                    });
                }
            }
            else {
                // On a cache miss the gateway is asked for the user bound to this token under the
                // configured project.
                String url = feignService.getAppGatewatHttp() + "/auth/users/" + feignService.getProject() + "/" + token;
                Map<String, Object> headers = getHeaders();
                Response<User> response = httpService.get4url(url, headers, new TypeReference<Response<User>>() {
                });
                if(0 == response.getCode()) {
                    User u = response.getResult();
                    if(null != u) {
                        userCacheService.putUser(token, u);
                        //绑定心跳
                        beatCache.put(token, token);
                        // Read back from the cache rather than converting u, because putUser has
                        // added the "token" field to the cached JSON.
                        jsonUser = userCacheService.getUser(token);
                    }
                }
            }
            if(null != jsonUser) {
                // Keeps the raw JSON as well, so fields that IUser does not map stay reachable. The
                // interface proxy is backed by a copy, so setJsonUser does not put the cached map into itself.
                user = JSONObject.toJavaObject((JSONObject) jsonUser.clone(), IUser.class);
                user.setJsonUser(jsonUser);
            }
        }
        return user;
    }

    /**
     * The user is cached locally before the gateway POST, so a failed POST still leaves the user
     * in UserCacheService and returns the argument as passed.
     */
    public <T> T addUser(String token, String ipaddr, String os, String browser, T user){
        try{
            userCacheService.putUser(token, user);

            JSONObject jsonUser = JsonUtil.toJSON(user);
            // The gateway receives the user's fields plus the token and the client's ip address,
            // OS and browser.
            jsonUser.put("token", token);
            jsonUser.put("ipaddr", ipaddr);
            jsonUser.put("os", os);
            jsonUser.put("browser", browser);
            String url = feignService.getAppGatewatHttp() + "/auth/users/" + feignService.getProject() + "/" + token;
            Map<String, Object> headers = null;
            httpService.post4url(url, jsonUser, headers, new TypeReference<Response<T>>() {});

            // The returned object is rebuilt from the enriched JSON through JsonUtil.toBean into
            // the caller's class.
            user = (T)JsonUtil.toBean(jsonUser, user.getClass());

            //绑定心跳
            beatCache.put(token, token);

        }catch (Exception e){
            e.printStackTrace();
            log.error("将用户信息发送到用户中心失败");
        }

        return user;
    }
    /**
     * The local user, the heartbeat flag and the gateway record are cleared in that order, and the
     * gateway DELETE runs even if nothing was cached.
     */
    public void removeUser(String token){
        userCacheService.removeUser(token);

        beatCache.remove(token);
        String url = feignService.getAppGatewatHttp() + "/auth/users/" + feignService.getProject() + "/" + token;
        Map<String, Object> headers = getHeaders();
        httpService.delete4url(url, headers, new TypeReference<Void>() {
        });
    }

    public String getSystemToken(String project,String userId,String username,String nickname) {
    	
        // Cache key is the four values joined with no separator, and a null value adds the text
        // "null".
        String beatToken = "" + project + userId + username + nickname;
        String token = beatCache.get(beatToken);
        if(null == token) {
            // The URL is built from ApplicationContextHelp's project and version, while
            // getUserToken uses feignService's.
            String url = feignService.getAppGatewatHttp() + "/" + ApplicationContextHelp.getProject() + "/" + ApplicationContextHelp.getVersion() + "/cms/autolonin/system";
            Map<String, Object> headers = getHeaders();
            User user = httpService.get4url(url, headers, new TypeReference<User>() {
            },true);
            // A missing user is raised as AppErrorException and is not returned as null, so
            // callers always get a token or an exception.
            if(null == user) {
                throw new AppErrorException("未获取到用户信息");
            }
            token = user.getToken();
            beatCache.put(beatToken, token);
        }
        return token;
    }
    
    /**
     * 根据用户信息获取用户token 存到缓存里面去
     * @param project
     * @param userId
     * @return token
     */
    public String getUserToken(String project,String userId) {
    	
        return this.getUserToken(project, userId, false);
    }

    /**
     * 根据用户信息获取用户token 存到缓存里面去
     * @param project
     * @param userId
     * @param ignoreCache
     * @return token
     */
    public String getUserToken(String project,String userId,Boolean ignoreCache) {
    	
        // Looks up the same beatCache as the heartbeat flags, keyed by project followed directly
        // by userId.
        String beatToken = project + userId;
        String token = null;
        // A null ignoreCache counts as false, so the cached token is used unless true is passed.
        if(null == ignoreCache || !ignoreCache) {
            token = beatCache.get(beatToken);
        }
        if(null == token) {
            String url = feignService.getAppGatewatHttp() + "/" + feignService.getProject() + "/" + feignService.getVersion() + "/cms/autolonin/user?userId="+userId;
            Map<String, Object> headers = getHeaders();
            User user = httpService.get4url(url, headers, new TypeReference<User>() {
            },true);
            if(null == user) {
                throw new AppErrorException("未获取到用户信息");
            }
            token = user.getToken();
            beatCache.put(beatToken, token);
        }
        return token;
    }

    /**
     * Returns null when there is no thread-local user, and also for a super admin whose tree names
     * no matching entry, which leaves them with no table restriction here.
     */
    public TokenBeanPermission getTablePermission(String dataTable) {
        //从缓存中获取表权限
        User user = ThreadLocalUserUtil.getUser(User.class);
        String menuCode = ThreadLocalUserUtil.getCode("menuCode");//从当前线程获取菜单
        String dirCode = ThreadLocalUserUtil.getCode("dirCode");//从当前线程获取目录
        // For menu "m1", dir "d1" and table "orders" the key is "m1_d1_orders", the same format
        // initDirPermission writes.
        String key = menuCode + "_" + dirCode + "_" + dataTable;
        TokenBeanPermission p = null;
        if(null != user) {
            try {
                String token = user.getToken();
                // Any failure while building or reading the map is printed and treated as a miss,
                // which sends control to the default branch below.
                p = getTokenBeanPermissionMap(token, user).get(key);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }


        if(null == p) {

            if(null != user) {

                // A null isSuperAdmin is treated like false.
                if(null == user.getIsSuperAdmin() || !user.getIsSuperAdmin()) {
                    String token = user.getToken();
                    Integer addPermissionCode = defaultPermissionCode;
                    Integer updatePermissionCode = defaultPermissionCode;
                    Integer selectPermissionCode = defaultPermissionCode;
                    Integer deletePermissionCode = defaultPermissionCode;
                    // All four operation codes get defaultPermissionCode (2), and the result is
                    // stored in the token's map so later calls find it.
                    p = new TokenBeanPermission(dataTable,deptIdColumn,userIdColumn,addPermissionCode,updatePermissionCode,selectPermissionCode,deletePermissionCode,menuCode,dirCode);
                    tablePermissionsCache.get(token).put(key, p);
                }
            }

        }
        return p;
    }

    /**
     * key 关键字的权限
     */

    public List<WhereCondition> getKeyPermissions() {
        List<WhereCondition> permissions = null;
        // Returns null when the thread-local "key" code is missing or only whitespace.
        String key = ThreadLocalUserUtil.getCode("key");
        if(null != key && !"".equals(key.trim())) {
            String menuCode = ThreadLocalUserUtil.getCode("menuCode");
            String dirCode = ThreadLocalUserUtil.getCode("dirCode");
            String token = ThreadLocalUserUtil.getCode("token");
            String cacheKey = token + "_" + menuCode + "_" + dirCode + "_" + key;
            permissions = keyPermissionsCache.get(cacheKey);
        }
        return permissions;
    }

    /**
     * The token is taken from the "token" query/form parameter first, then the "token" header,
     * then the "token" cookie.
     */
    private String getToken(HttpServletRequest request){

        String token = request.getParameter("token");
        if(null == token) {
            token = request.getHeader("token");
        }
        if(null == token) token = getCookieValue(request, "token");
        if(null != token) {
            // Anything from the first semicolon on is dropped, so "abc;Path=/" becomes "abc".
            int index = token.indexOf(";");
            if(index != -1) {
                token = token.substring(0, index);
            }
        }
        return token;
    }

    private String getCookieValue(HttpServletRequest request,String cookieKey) {
        Cookie[] cookies = request.getCookies();
        String value = null;
        if(null != cookies) {
            // Only the first cookie with the exact name is used.
            Optional<Cookie> op = Arrays.stream(cookies).filter(element -> element.getName().equals(cookieKey)).findFirst();
            Cookie cookie = op.orElse(null);
            if(null != cookie) value = cookie.getValue();
        }
        return value;
    }

    /**
     * 根据登录用户信息 设置权限 和权限编号
     * @param token
     * @param user
     * @return
     */
    private Map<String, TokenBeanPermission> getTokenBeanPermissionMap(String token,User user){
    	
        // Built once per token and then reused for as long as tablePermissionsCache keeps it.
        Map<String, TokenBeanPermission> result = tablePermissionsCache.get(token);
        if(null == result) {
            result = new ConcurrentHashMap<>();// 同一 token 的并发请求会写入默认权限
            // The empty map goes into the cache before it is filled, so a user with no page or no
            // menus still gets a cached empty map and every table falls to the defaults.
            tablePermissionsCache.put(token, result);
            JSONObject page = user.getPage();
            if(null != page) {
                JSONArray menus = page.getJSONArray("menus");
                if(null != menus && menus.size()>0) {
                    for (int i = 0; i < menus.size(); i++) {
                        JSONObject menu = menus.getJSONObject(i);
                        initMenuPermission(menu, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks one menu node: its dirs are filed under this menu's code, and each child menu recurses
     * with its own code.
     */
    private void initMenuPermission(JSONObject menu,Map<String, TokenBeanPermission> result) {
    	
        String menuCode = menu.getString("code");
        if(null != menu) {
            JSONArray dirs = menu.getJSONArray("dirs");//获取目录
            if(null != dirs && dirs.size()>0) {
                for (int j = 0; j < dirs.size(); j++) {
                    initDirPermission(menuCode, dirs.getJSONObject(j), result);
                }
            }

            JSONArray menus = menu.getJSONArray("children");
            if(null != menus && menus.size()>0) {
                for (int j = 0; j < menus.size(); j++) {
                    initMenuPermission(menus.getJSONObject(j), result);
                }
            }
        }
    }


    /**
     * Walks one dir node: each operation is filed under the given menuCode and this dir's code,
     * and child dirs recurse with the same menuCode and their own codes.
     */
    private void initDirPermission(String menuCode,JSONObject dir,Map<String, TokenBeanPermission> result) {
    	
        String dirCode = dir.getString("code");
        if(null != dir) {
            JSONArray operations = dir.getJSONArray("operations");	//获取权限信息
            if(null != operations && operations.size()>0) {
                for (int k = 0; k < operations.size(); k++) {
                    JSONObject permission = operations.getJSONObject(k);

                    if(null != permission) {
                        String name = permission.getString("name");
                        String type = permission.getString("type");
                        String dataTables = permission.getString("dataTable");		
                        Integer permissionCode = permission.getInteger("permissionCode");	//权限编号 1 2
                        if(null == permissionCode) permissionCode = defaultPermissionCode;	//默认是 2
                        if(null != dataTables) {		
                            // A comma list such as "a,b" yields one entry per table under keys
                            // "menu_dir_a" and "menu_dir_b".
                            for(String dataTable:dataTables.split(",")) {
                                String key = menuCode + "_" + dirCode + "_" + dataTable;


                                System.err.println(type + " ==> menu:"+menuCode+" dir:"+dirCode+" name:"+name+" table:"+dataTable+" permission:"+permissionCode);


                                TokenBeanPermission pa = result.get(key);
                                // The first operation for a key sets all four codes to its
                                // permissionCode, and later operations for that key only overwrite
                                // the code of their own type.
                                if(null == pa) {	//判断权限是否出现空
                                    Integer addPermissionCode = permissionCode;
                                    Integer updatePermissionCode = permissionCode;
                                    Integer selectPermissionCode = permissionCode;
                                    Integer deletePermissionCode = permissionCode;
                                    pa = new TokenBeanPermission(dataTable,deptIdColumn,userIdColumn,addPermissionCode,updatePermissionCode,selectPermissionCode,deletePermissionCode,menuCode,dirCode);
                                    result.put(key, pa);
                                }
                                if (null != type) switch (type) {	//配置权限编号，没有类型时只保留首次设置的值
                                    // Example: a first "查询操作" with code 1 sets all four codes to
                                    // 1, then a later "添加操作" with code 2 changes only the add code
                                    // to 2.
                                    case "添加操作": pa.setAddPermissionCode(permissionCode); break;
                                    case "删除操作": pa.setDeletePermissionCode(permissionCode); break;
                                    case "更新操作": pa.setUpdatePermissionCode(permissionCode); break;
                                    case "查询操作": pa.setSelectPermissionCode(permissionCode); break;
                                }
                            }
                        }
                    }
                }
            }
            JSONArray dirs = dir.getJSONArray("children");
            if(null != dirs && dirs.size()>0) {
                for (int j = 0; j < dirs.size(); j++) {
                    initDirPermission(menuCode, dirs.getJSONObject(j), result);
                }
            }
        }
    }

    /**
     * Forwards the thread-local menu, dir and token codes as headers when present, and always adds
     * permissions=true.
     */
    private Map<String, Object> getHeaders(){
    	
        Map<String, Object> headers = new HashMap<>();
        String menuCode = ThreadLocalUserUtil.getCode("menuCode");
        if(null != menuCode) headers.put("menuCode", menuCode);
        String dirCode = ThreadLocalUserUtil.getCode("dirCode");
        if(null != dirCode) headers.put("dirCode", dirCode);
        String token = ThreadLocalUserUtil.getCode("token");
        if(null != token) headers.put("token", token);
        headers.put("permissions", "true");
        return headers;
    }




}
