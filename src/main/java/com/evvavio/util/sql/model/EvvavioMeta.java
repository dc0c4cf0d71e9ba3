package com.evvavio.util.sql.model;

import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.NameUtil;

import java.util.Set;

import lombok.Getter;

/**
 * A relation field of selfBean: its snake_case fieldName, the related bean, the mapping bean
 * (many-to-many only) and the two snake_case columns that link them.
 */
@Getter
public class EvvavioMeta {

	private final String fieldName;

	private final Class<?> selfBean;

	private final Class<? extends BaseBean> targetBean;

	private final Class<? extends BaseBean> mappingBean;

	private final String selfColumn;

	private final String targetColumn;

	public EvvavioMeta(String fieldName, Class<?> selfBean, Class<? extends BaseBean> targetBean,
			Class<? extends BaseBean> mappingBean, String selfColumn, String targetColumn) {
		this.fieldName = fieldName;
		this.selfBean = selfBean;
		this.targetBean = targetBean;
		this.mappingBean = mappingBean;
		this.selfColumn = selfColumn;
		this.targetColumn = targetColumn;
	}

	/** The field is loaded only when lazys names it (snake_case or camelCase). */
	protected boolean isLazy(Set<String> lazys) {
		return null != lazys && (lazys.contains(fieldName) || lazys.contains(NameUtil.underlineToHump(fieldName)));
	}

	/** The row's selfColumn value, or null. */
	protected Object selfValue(Object row) {
		return JsonUtil.getValue(row, NameUtil.underlineToHump(selfColumn));
	}

	/** targetColumn = the row's selfColumn value; null (skip) when not lazy or the value is null. */
	protected WhereCondition eq(Object row, Set<String> lazys) {
		Object value = isLazy(lazys) ? selfValue(row) : null;
		return null == value ? null : new EqCondition(targetColumn, value);
	}
}
