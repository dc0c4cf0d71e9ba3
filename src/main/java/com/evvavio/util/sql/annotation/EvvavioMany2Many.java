package com.evvavio.util.sql.annotation;

import com.evvavio.model.BaseBean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rows of the element type's table linked through a mapping table, e.g.
 * {@code @EvvavioMany2Many List<Role> roles;} on demo_user reads demo_user_role_mapping (or
 * demo_role_user_mapping) rows with user_id = id and loads the roles whose id is their role_id.
 * mapping defaults to that registered bean; selfColumn and targetColumn, the mapping table's
 * columns, default to the foreign keys of this table and of the target table.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioMany2Many {
	Class<? extends BaseBean> mapping() default BaseBean.class;

	String selfColumn() default "";

	String targetColumn() default "";
}
