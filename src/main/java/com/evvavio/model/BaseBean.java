/*
 * Supplies the shared key, tenancy, audit, visibility and ownership columns, together with a
 * getter that looks up a property by name, to subclasses such as TreeBean, AppLog and
 * EvvavioAppFile. Only the fields annotated with @EvvavioColumn are columns; cascades, jsonKeys
 * and updateNull are carried with a request.
 */
package com.evvavio.model;

import com.evvavio.util.JsonUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.sql.annotation.EvvavioColumn;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * 所有数据表对象的基类: 公共字段 (带 @EvvavioColumn) 及请求控制字段 (cascades, jsonKeys, updateNull, 不对应表字段)。
 */
@Getter
@Setter
public abstract class BaseBean {

    @EvvavioColumn(label = "主键")
    private String id;

    @EvvavioColumn(label = "项目")
    private String project;

    @EvvavioColumn(label = "项目ID")
    private String projectId;

    @EvvavioColumn(label = "租户编码")
    private String tenantCode;

    @EvvavioColumn(label = "创建时间")
    private Date createTime;

    @EvvavioColumn(label = "创建人")
    private String createBy;

    @EvvavioColumn(label = "创建人名称")
    private String createByName;

    @EvvavioColumn(label = "修改人")
    private String updateBy;

    @EvvavioColumn(label = "最后修改时间")
    private Date lastModificationTime;

    /**
     * isPublic and readonly are Boolean wrappers, so an unset value stays null rather than false.
     */
    @EvvavioColumn(label = "是否公开")
    private Boolean isPublic;

    @EvvavioColumn(label = "是否只读")
    private Boolean readonly;

    @EvvavioColumn(label = "数据所属部门ID")
    private String dataOwnerDeptId;

    @EvvavioColumn(label = "数据所属部门名称")
    private String dataOwnerDeptName;

    @EvvavioColumn(label = "数据所属用户ID")
    private String dataOwnerUserId;

    @EvvavioColumn(label = "数据所属用户名称")
    private String dataOwnerUserName;

    /** 级联处理的字段 */
    private String[] cascades;

    /** 请求中提交的字段 (修改时判断空值是否更新) */
    private Set<String> jsonKeys;

    /** 是否把 jsonKeys 中值为 null 的字段更新为空 */
    private Boolean updateNull;

    /**
     * 按字段名 (驼峰或下划线) 取值
     * @param name 字段名
     * @return 字段值
     */
    public Object getFieldValue(String name) {
        // The name is converted first, so "create_time" and "createTime" both read createTime.
        // NameUtil does the conversion and JsonUtil does the lookup.
        return JsonUtil.getValue(this, NameUtil.underlineToHump(name));
    }
}
