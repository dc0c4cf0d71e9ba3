package com.evvavio.util.sql.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The one row of the field type's table whose targetColumn holds this row's selfColumn, e.g.
 * {@code @EvvavioOne2One OrderAddress address;} (demo_order_address.order_id = id). Defaults as in
 * {@link EvvavioOne2Many}.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioOne2One {
	String selfColumn() default "id";

	String targetColumn() default "";
}
