package com.evvavio.util.sql.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that is not a column but is returned to clients (filled by code or an overriding
 * field_list_sql); label names it in the labels endpoint.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioResult {
	String label() default "";
}
