package com.evvavio.util.sql.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The @EvvavioAggJoin fields of a bean as correlated sub-selects: selectSql
 * ("(SELECT count(`a1`.`id`) FROM `demo_order_item` `a1` WHERE `a1`.`order_id` = `demo_order`.`id`) AS `item_count`, ...").
 */
@Getter
@AllArgsConstructor
public class EvvavioAggJoinMeta {

	private final String selectSql;
}
