package com.evvavio.model.web;

import lombok.Getter;
import lombok.Setter;

/**
 * 数据表描述: tname 表名，tid 主键字段 (多个时逗号分隔)，comment 表注释。
 */
@Getter
@Setter
public class ViewTable {

    private String tname;

    private String tid;

    private String comment;
}
