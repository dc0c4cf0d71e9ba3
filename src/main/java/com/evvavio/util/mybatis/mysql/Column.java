/*
 * Holds one row of information_schema.columns and turns it into a CREATE TABLE column definition.
 * getSqlFieldString appends the quoted name and the full type, then either the generation
 * expression or the nullability and default. It finishes with the leftover EXTRA words and the
 * comment. getDefaultSql decides whether a default needs quotes, and quote escapes text placed
 * inside single quotes.
 */
package com.evvavio.util.mybatis.mysql;

import lombok.Data;

/**
 * information_schema.columns 中的一列（IBaseMapper.getColumn 的结果行）
 */
@Data
public class Column {

	private String tableCatalog;
	private String tableSchema;
	private String tableName;
	private String columnName;
	private Long ordinalPosition;
	private String columnDefault;
	private String isNullable;
	private String dataType;
	private Long characterMaximumLength;
	private Long characterOctetLength;
	private Long numericPrecision;
	private Long numericScale;
	private Long datetimePrecision;
	private String characterSetName;
	private String collationName;
	private String columnType;
	private String columnKey;
	private String extra;
	private String privileges;
	private String columnComment;
	private String generationExpression;

	/**
	 * 建表语句中的列定义，以逗号结尾，例如 "`name` varchar(64) NOT NULL DEFAULT 'a' COMMENT '名称',"
	 */
	public String getSqlFieldString() {
		// A backtick inside the name is doubled, so a`b becomes `a``b`. columnType already
		// includes the length, as in varchar(64).
		StringBuilder sb = new StringBuilder("`").append(columnName.replace("`", "``")).append("` ").append(columnType);
		// A generated column gets neither NOT NULL nor DEFAULT here.
		boolean generated = null != generationExpression && !generationExpression.trim().isEmpty();
		if (generated) {
			sb.append(" AS (").append(generationExpression).append(")");
		} else {
			if ("NO".equalsIgnoreCase(isNullable)) {
				sb.append(" NOT NULL");
			}
			// A default equal to the word NULL is omitted, the same as no default.
			if (null != columnDefault && !"NULL".equalsIgnoreCase(columnDefault)) {
				sb.append(" DEFAULT ").append(getDefaultSql());
			}
		}
		// MySQL 8 的 DEFAULT_GENERATED 与生成列的 GENERATED 不是列定义语法，去掉后剩 auto_increment、on update ...、VIRTUAL/STORED
		String e = null == extra ? "" : extra.replace("DEFAULT_GENERATED", "").replace("GENERATED", "").trim();
		// "VIRTUAL GENERATED" ends up as "VIRTUAL", and "DEFAULT_GENERATED on update
		// CURRENT_TIMESTAMP" as "on update CURRENT_TIMESTAMP".
		if (!e.isEmpty()) {
			sb.append(" ").append(e);
		}
		if (null != columnComment && !columnComment.isEmpty()) {
			sb.append(" COMMENT '").append(quote(columnComment)).append("'");
		}
		return sb.append(",").toString();
	}

	/** 已带引号的值、数字与函数（如 current_timestamp()）原样使用，其余按字符串加引号 */
	private String getDefaultSql() {
		String d = columnDefault.trim();
		// "'a'", "-1.5" and "current_timestamp()" are kept as they are, while abc becomes 'abc'.
		// The pattern also accepts text such as "1.2.3".
		if (d.startsWith("'") || d.matches("-?[0-9.]+") || d.toUpperCase().startsWith("CURRENT_TIMESTAMP") || d.endsWith(")")) {
			return d;
		}
		// The untrimmed default is quoted, so surrounding spaces stay inside the quotes.
		return "'" + quote(columnDefault) + "'";
	}

	private static String quote(String s) {
		// it's becomes it''s and a\b becomes a\\b.
		return s.replace("\\", "\\\\").replace("'", "''");
	}
}
