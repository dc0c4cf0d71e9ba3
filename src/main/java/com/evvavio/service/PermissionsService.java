/*
 * Derives data-ownership rules for beans from the user held in the thread-local store. On insert,
 * addBeforeCall stamps the bean with the user's department and user as owner when those fields are
 * still empty, while the other insert, update and delete hooks add nothing. For reads,
 * selectDataOwnerDeptIdIn and selectDataOwnerUserIdIn turn a select permission code into a list of
 * department ids or a list holding the user's own id, and give null when that side adds no list.
 * The has*Permission checks read a per-table map that getUserTablePermission rebuilds on each call
 * from the user's page menus.
 */
package com.evvavio.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.cms.model.User;
import com.evvavio.exception.AppErrorException;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.TokenBeanPermission;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.ThreadLocalUserUtil;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Fills the data-owner fields on insert and builds the row-level filters below. Select permission
 * codes (getSelectPermissionCode): 1 = all, 2 = own and sub-departments, 3 = own department, 4 = own
 * rows only.
 */
abstract class PermissionsService<T extends BaseBean> extends PermissionCallbackService<T> {

    /**
     * Only fields that are still null are filled, so owner data set by the caller is kept. The
     * department pair and the user pair are checked separately, so a bean that already has a
     * department but no user gets only the user pair. A null user leaves the bean as it is.
     */
    @Override
    protected void addBeforeCall(User user, T bean) {
        if (null != user) {
            if (null == bean.getDataOwnerDeptId()) {
                // The full department id string and the full name are taken from the same user and
                // set together.
                String dataOwnerDeptId = user.getFullDeptIds();
                String dataOwnerDeptName = user.getFullDeptName();
                bean.setDataOwnerDeptId(dataOwnerDeptId);
                bean.setDataOwnerDeptName(dataOwnerDeptName);
            }
            if (null == bean.getDataOwnerUserId()) {
                String dataOwnerUserId = user.getId();
                String dataOwnerUserName = user.getNickname();
                bean.setDataOwnerUserId(dataOwnerUserId);
                bean.setDataOwnerUserName(dataOwnerUserName);
            }
        }
    }

    /**
     * Stores the flag under the key "permissions" in the thread-local code store, so it applies
     * only to the calling thread.
     */
    public void setIgnorePermissions() {
        ThreadLocalUserUtil.setCode("permissions", "true");
    }

    /**
     * This hook and the update and delete hooks below are empty, so super-admin and admin inserts,
     * and all updates and deletes, get no owner fields from this class.
     */
    @Override
    protected void superAdminAddBeforeCall(User user, T bean) {

    }

    @Override
    protected void adminAddBeforeCall(User user, T bean) {

    }

    @Override
    protected void updateBeforeCall(User user, T bean) {

    }

    @Override
    protected void superAdminUpdateBeforeCall(User user, T bean) {

    }

    @Override
    protected void adminUpdateBeforeCall(User user, T bean) {

    }

    @Override
    protected void deleteBeforeCall(User user, T bean) {

    }

    @Override
    protected void superAdminDeleteBeforeCall(User user, T bean) {

    }

    @Override
    protected void adminDeleteBeforeCall(User user, T bean) {

    }

    /**
     * Returns the department ids a select may see, or null when this side adds no list. Unlike the
     * user-id method, a missing thread-local user or a null select code throws AppErrorException
     * instead of returning null.
     */
    protected List<String> selectDataOwnerDeptIdIn(TokenBeanPermission permission) {

        User user = Optional.ofNullable(ThreadLocalUserUtil.getUser(User.class))
                .orElseThrow(() -> new AppErrorException("用户不存在"));
        Integer selectCode = Optional.ofNullable(permission.getSelectPermissionCode())
                .orElseThrow(() -> new AppErrorException("权限信息不能为空"));
        switch (selectCode) {
            case 1:
                // 全局查询 -> 直接放行
                return null;
            case 2:
                // 查询当前及子部门 -> 构建数组
                List<String> subDeptIds = Optional.ofNullable(user.getSubDeptIds()).orElse(new ArrayList<>()).stream().distinct().collect(Collectors.toList());
                Optional.ofNullable(user.getDeptId()).ifPresent(subDeptIds::add);
                // A user with no sub departments and no department of its own gets null, not an
                // empty list.
                if (subDeptIds.isEmpty()) {
                    return null;
                }

                return subDeptIds;
            case 3:
                // 查询当前部门 -> 只用添加当前部门id
                List<String> result = new ArrayList<>();
                // A user without a department id yields null here too.
                Optional.ofNullable(user.getDeptId()).ifPresent(result::add);
                if (result.isEmpty()) {
                    return null;
                }

                return result;
            // Code 4 falls through to default. The own-rows rule is carried by
            // selectDataOwnerUserIdIn, so this side gives null, as it does for any unknown code.
            case 4:
                // 仅查询自己 -> 由userId处理
            default:
                return null;
        }
    }

    /**
     * Gives a one-element list with the current user's id only for code 4. Codes 1 to 3, unknown
     * codes, a missing user or a null code all give null, and nothing is thrown; for codes 2 and 3
     * the department method carries the filter instead.
     */
    protected List<String> selectDataOwnerUserIdIn(TokenBeanPermission permission) {

        User user = ThreadLocalUserUtil.getUser(User.class);
        Integer selectCode = permission.getSelectPermissionCode();
        if (null != user && null != selectCode) {

            switch (selectCode) {
                case 4:
                    // 仅查询自己
                    List<String> result = new ArrayList<>();
                    result.add(user.getId());
                    return result;
                case 1:
                case 2:
                case 3:
                default:
                    // 由DeptId处理
                    break;
            }
        }

        return null;
    }

    /**
     * The update and delete filter builders below return null for every user, so they supply no
     * department or user list.
     */
    protected List<String> updateDataOwnerDeptIdIn(User user) {
        return null;
    }

    protected List<String> updateDataOwnerUserIdEq(User user) {
        return null;
    }

    protected List<String> deleteDataOwnerDeptIdIn(User user) {
        return null;
    }

    protected List<String> deleteDataOwnerUserIdEq(User user) {
        return null;
    }

    /**
     * 添加权限
     */
    protected boolean hasAddPermission(User user, Class<?> bean) {
        // A class without @EvvavioTable is refused. A table absent from the user's operations is
        // allowed.
        EvvavioTable table = ReflectUtil.getClassAnnotation(bean, EvvavioTable.class);
        if (null != table) {
            String tableName = table.name();
            // A null from the map means no operation on this table appears in the user's menus,
            // and that case allows the insert. Slot 0 holds the lowest add code, and any non-null
            // value allows the insert. For example, a table listed only with a select operation
            // has [null, null, null, 3] and is refused.
            Integer[] pa = getUserTablePermission().get(tableName);
            if (null == pa) {
                return true;
            }
            if (pa[0] != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * 更新权限
     */
    protected boolean hasUpdatePermission(User user, Class<?> bean) {
        // Same rules as hasAddPermission, but reading slot 2 (update); a class without
        // @EvvavioTable is refused.
        EvvavioTable table = ReflectUtil.getClassAnnotation(bean, EvvavioTable.class);
        if (null != table) {
            String tableName = table.name();
            Integer[] pa = getUserTablePermission().get(tableName);
            if (null == pa) {
                return true;
            }
            if (pa[2] != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * 删除权限
     */
    protected boolean hasDeletePermission(User user, Class<?> bean) {
        // Same rules again, reading slot 1 (delete).
        EvvavioTable table = ReflectUtil.getClassAnnotation(bean, EvvavioTable.class);
        if (null != table) {
            String tableName = table.name();
            Integer[] pa = getUserTablePermission().get(tableName);
            if (null == pa) {
                return true;
            }
            if (pa[1] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前用户权限并转换
     */
    private Map<String, Integer[]> getUserTablePermission() {
        // Builds a fresh map on every call, keyed by each operation's dataTable. Each Integer[4]
        // holds the lowest code per operation kind in the order add, delete, update, select. The
        // method walks page.menus[].dirs[].operations[] and skips null or missing levels, so a
        // user with no page yields an empty map, which the has*Permission methods treat as allow.
        User user = ThreadLocalUserUtil.getUser(User.class);
        Map<String, Integer[]> result = new HashMap<>();
        if (null != user) {
            JSONObject page = user.getPage();
            if (null != page) {
                JSONArray menus = page.getJSONArray("menus");
                if (null != menus && menus.size() > 0) {
                    for (int i = 0; i < menus.size(); i++) {
                        JSONObject menu = menus.getJSONObject(i);
                        if (null != menu) {
                            JSONArray dirs = menu.getJSONArray("dirs");
                            if (null != dirs && dirs.size() > 0) {
                                for (int j = 0; j < dirs.size(); j++) {
                                    JSONObject dir = dirs.getJSONObject(j);
                                    if (null != dir) {
                                        JSONArray operations = dir.getJSONArray("operations");
                                        if (null != operations && operations.size() > 0) {
                                            for (int k = 0; k < operations.size(); k++) {
                                                JSONObject permission = operations.getJSONObject(k);
                                                if (null != permission) {
                                                    String type = permission.getString("type");
                                                    String dataTable = permission.getString("dataTable");
                                                    Integer permissionCode = permission.getInteger("permissionCode");
                                                    // Each operation that is read is echoed to standard
                                                    // error as type, table and code.
                                                    System.err.println(type + " ==> " + dataTable + " ==> " + permissionCode);
                                                    Integer[] pa = result.get(dataTable);
                                                    // Operations that name the same table, from any menu
                                                    // or directory, share one array.
                                                    if (null == pa) {
                                                        pa = new Integer[4];
                                                        result.put(dataTable, pa);
                                                    }
                                                    // Type strings not listed here, or no type, are
                                                    // ignored, but their table still gets an all-null entry.
                                                    if (null != type) switch (type) {
                                                        // 0 -> 添加 1 -> 删除 2 -> 更新 3 -> 查询
                                                        case "添加操作":
                                                            Integer old = pa[0];
                                                            // Keeps the smaller code when several add operations
                                                            // name the same table. For example, codes 3 then 1
                                                            // leave pa[0] = 1. A slot that is still null takes
                                                            // the first code as it is.
                                                            if (null == old || old > permissionCode) {
                                                                pa[0] = permissionCode;
                                                            }
                                                            break;
                                                        case "删除操作":
                                                            // The delete slot follows the same smallest-code
                                                            // rule.
                                                            old = pa[1];
                                                            if (null == old || old > permissionCode) {
                                                                pa[1] = permissionCode;
                                                            }
                                                            break;
                                                        case "更新操作":
                                                            old = pa[2];
                                                            if (null == old || old > permissionCode) {
                                                                pa[2] = permissionCode;
                                                            }
                                                            break;
                                                        // The select slot is filled the same way, keeping
                                                        // the lowest select code per table.
                                                        case "查询操作":
                                                            old = pa[3];
                                                            if (null == old || old > permissionCode) {
                                                                pa[3] = permissionCode;
                                                            }
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
