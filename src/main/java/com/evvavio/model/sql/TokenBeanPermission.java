/*
 * Holds one table's data-permission settings for a token; Lombok generates accessors, toString and
 * a constructor taking all nine fields in declaration order, so reordering the fields changes that
 * constructor's parameter order.
 */
package com.evvavio.model.sql;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 当前令牌对一张表的数据权限: 增删改查各自的权限编号（1 全部、2 本部门及下级、3 本部门、4 本人），
 * 数据归属的部门列与用户列，以及所属菜单与目录。
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
public class TokenBeanPermission {

    private String dataTable;

    private String deptIdColumn;

    private String userIdColumn;

    private Integer addPermissionCode;

    private Integer updatePermissionCode;

    private Integer selectPermissionCode;

    private Integer deletePermissionCode;

    private String menuCode;

    private String dirCode;
}
