package com.evvavio.model.sql;

import java.util.Map;

import lombok.Data;

/**
 * 显式左关联: LEFT JOIN `table` `alias` ON `alias`.`joinColumn` = `主表`.`column`，
 * 并把 columns 中的关联表列（列名 -> 输出名，输出名为空时同列名）加入查询结果。
 * 输出名在结果中与主表列并列，可用作条件、排序字段。
 */
@Data
public class LeftJoinCondition {

	/** 关联表名 */
	private String table;

	/** 关联表别名，为空时使用表名 */
	private String alias;

	/** 关联表上的关联列 */
	private String joinColumn;

	/** 主表上的关联列 */
	private String column;

	/** 选出的关联表列: 列名 -> 输出名 */
	private Map<String, String> columns;
}
