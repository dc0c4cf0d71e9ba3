/*
 * Adds the list-narrowing settings of a one-to-many relation to the shared link data. The link
 * condition itself comes from the inherited eq.
 */
package com.evvavio.util.sql.model;

import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.sql.enums.AssType;

import java.util.Set;

import lombok.Getter;

/** One-to-many: the target rows whose targetColumn holds this row's selfColumn, with paging, sort and filters. */
@Getter
public class EvvavioOne2ManyMeta extends EvvavioMeta {

	private final Integer page;

	private final Integer pager;

	private final String sortby;

	private final String[] conditions;

	private final AssType assType;

	public EvvavioOne2ManyMeta(String fieldName, Class<?> selfBean, Class<? extends BaseBean> targetBean,
			String selfColumn, String targetColumn, Integer page, Integer pager, String sortby,
			String[] conditions, AssType assType) {
		super(fieldName, selfBean, targetBean, null, selfColumn, targetColumn);
		this.page = page;
		this.pager = pager;
		this.sortby = sortby;
		this.conditions = conditions;
		this.assType = assType;
	}

	/**
	 * Returns null, meaning skip loading, unless lazys names the field and this row's selfColumn
	 * has a value. For example, selfColumn id and targetColumn order_id with id 7 give order_id =
	 * 7. The page, pager, sortby and conditions settings are left for the caller to apply.
	 */
	public WhereCondition getCondition(Object row, Set<String> lazys) {
		return eq(row, lazys);
	}
}
