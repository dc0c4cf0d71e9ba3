package com.evvavio.util.sql.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The row of the field type's table that this row points at, e.g. {@code @EvvavioMany2One Dept dept;}
 * (demo_dept.id = this row's dept_id). selfColumn defaults to the foreign key of the field type's
 * table (its name without the module prefix, plus "_id"), targetColumn to id.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioMany2One {
	String selfColumn() default "";

	String targetColumn() default "id";
}
