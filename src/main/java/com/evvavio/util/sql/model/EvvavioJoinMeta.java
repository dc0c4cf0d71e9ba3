package com.evvavio.util.sql.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The @EvvavioJoin fields of a bean as SQL: selectSql ("`j1`.`name` AS `dept_name`, ...") and
 * joinSql ("LEFT JOIN `demo_dept` `j1` ON `j1`.`id` = `demo_user`.`dept_id` ...").
 */
@Getter
@AllArgsConstructor
public class EvvavioJoinMeta {

	private final String selectSql;

	private final String joinSql;
}
