/*
 * User bean with Lombok accessors that also implements IUser. The nine fields marked
 * @EvvavioColumn carry display labels, while token, subDeptIds, page and jsonUser have no column
 * annotation and hold per-login data.
 */
package com.evvavio.cms.model;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.model.BaseBean;
import com.evvavio.model.IUser;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户（用户中心的 cms_user）。token、subDeptIds、page 是登录会话信息，不是表字段。
 */
@Getter
@Setter
@EvvavioTable(name = "cms_user", comment = "用户")
public class User extends BaseBean implements IUser {

    @EvvavioColumn(label = "昵称")
    private String nickname;

    @EvvavioColumn(label = "部门ID")
    private String deptId;

    @EvvavioColumn(label = "部门名称")
    private String deptName;

    @EvvavioColumn(label = "部门ID路径")
    private String fullDeptIds;

    @EvvavioColumn(label = "部门名称路径")
    private String fullDeptName;

    @EvvavioColumn(label = "是否管理员")
    private Boolean isAdmin;

    @EvvavioColumn(label = "是否超级管理员")
    private Boolean isSuperAdmin;

    /**
     * salt and aesKey are ordinary labelled columns in this class, with no generator or other
     * setting on their annotations.
     */
    @EvvavioColumn(label = "盐值")
    private String salt;

    @EvvavioColumn(label = "AES密钥")
    private String aesKey;

    /** 登录令牌 */
    private String token;

    /** 下级部门ID */
    private List<String> subDeptIds;

    /** 权限树 {menus:[{code,dirs:[{code,operations:[{name,type,dataTable,permissionCode}],children}],children}]} */
    private JSONObject page;

    /** 完整的用户 JSON（IUser） */
    private JSONObject jsonUser;
}
