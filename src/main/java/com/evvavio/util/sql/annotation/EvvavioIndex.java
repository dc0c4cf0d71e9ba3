package com.evvavio.util.sql.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One index of a table, declared in {@link EvvavioTable#indexes()}. columns are field or column
 * names. When an insert breaks a unique index, the user gets errorMsg (or comment when errorMsg is
 * empty).
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioIndex {
	String name();

	String[] columns();

	boolean unique() default false;

	String errorMsg() default "";

	String comment() default "";
}
