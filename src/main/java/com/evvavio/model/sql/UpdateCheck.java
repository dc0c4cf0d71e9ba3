/*
 * Holder of add and update options with Lombok accessors; the Boolean fields are objects, so each
 * can be null as well as true or false.
 */
package com.evvavio.model.sql;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * 添加/更新时的请求选项（UpdateCheckResolver 生成）: updateNull、delChildren 开关，preDelete（添加前按这些字段的值
 * 删除已有数据）、cascades、jsonKeys 字段名集合。
 */
@Getter
@Setter
public class UpdateCheck {

    private Boolean updateNull;

    private Set<String> preDelete;

    private Boolean delChildren;

    private Set<String> cascades;

    private Set<String> jsonKeys;
}
