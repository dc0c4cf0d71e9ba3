package com.evvavio.util.sql.model;

import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.InCondition;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.JsonUtil;

import java.util.List;
import java.util.Set;

/**
 * Many-to-many through mappingBean: selfColumn and targetColumn are mapping-table columns holding
 * this row's id and the target's id.
 */
public class EvvavioMany2ManyMeta extends EvvavioMeta {

	public EvvavioMany2ManyMeta(String fieldName, Class<?> selfBean, Class<? extends BaseBean> targetBean,
			Class<? extends BaseBean> mappingBean, String selfColumn, String targetColumn) {
		super(fieldName, selfBean, targetBean, mappingBean, selfColumn, targetColumn);
	}

	/** id IN (the target ids mapped to this row); null (skip) when not lazy or nothing is mapped. */
	public WhereCondition getQuery(Object row, Set<String> lazys) {
		Object id = isLazy(lazys) ? JsonUtil.getValue(row, "id") : null;
		if (null == id) {
			return null;
		}
		List<String> ids = ApplicationContextHelp.getServiceByBeanClass(getMappingBean()).getQuery()
				.eq(getSelfColumn(), id).listValue(getTargetColumn(), String.class);
		return null == ids || ids.isEmpty() ? null : new InCondition("id", ids);
	}
}
