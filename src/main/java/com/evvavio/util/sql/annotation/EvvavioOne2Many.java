package com.evvavio.util.sql.annotation;

import com.evvavio.util.sql.enums.AssType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list of rows of the element type's table whose targetColumn holds this row's selfColumn, e.g.
 * {@code @EvvavioOne2Many List<OrderItem> items;} loads the demo_order_item rows with
 * order_id = id when "items" is in lazys, and is written with the order when in cascades.
 * selfColumn defaults to id, targetColumn to this table's foreign key (its name without the module
 * prefix, plus "_id"). page/pager (-1 = all rows), sortby ("create_time_desc,name") and conditions
 * ("name=value", joined by assType) narrow the list.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioOne2Many {
	String selfColumn() default "id";

	String targetColumn() default "";

	int page() default -1;

	int pager() default -1;

	String sortby() default "";

	String[] conditions() default {};

	AssType assType() default AssType.AND;
}
