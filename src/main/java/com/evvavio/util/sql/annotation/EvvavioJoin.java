package com.evvavio.util.sql.annotation;

import com.evvavio.model.BaseBean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A read-only field filled from another table by a LEFT JOIN on every list query, e.g.
 * {@code @EvvavioJoin(label = "部门", bean = Dept.class, column = "name") String deptName;} gives
 * {@code LEFT JOIN demo_dept j ON j.id = demo_user.dept_id} and selects {@code j.name AS dept_name}.
 * selfColumn is this table's column (default: the foreign key of bean, i.e. its table name without
 * the module prefix plus "_id"); targetColumn is the joined table's column (default id).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioJoin {
	String label() default "";

	Class<? extends BaseBean> bean();

	String column();

	String selfColumn() default "";

	String targetColumn() default "id";
}
