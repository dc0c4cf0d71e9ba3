/*
 * Describes a one-to-one relation with no mapping bean, linking rows through the inherited eq.
 */
package com.evvavio.util.sql.model;

import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.WhereCondition;

import java.util.Set;

/** One-to-one: the target row whose targetColumn holds this row's selfColumn. */
public class EvvavioOne2OneMeta extends EvvavioMeta {

	public EvvavioOne2OneMeta(String fieldName, Class<?> selfBean, Class<? extends BaseBean> targetBean,
			String selfColumn, String targetColumn) {
		super(fieldName, selfBean, targetBean, null, selfColumn, targetColumn);
	}

	/**
	 * Null, meaning skip, unless the field is lazy and selfColumn has a value.
	 */
	public WhereCondition getCondition(Object row, Set<String> lazys) {
		return eq(row, lazys);
	}
}
