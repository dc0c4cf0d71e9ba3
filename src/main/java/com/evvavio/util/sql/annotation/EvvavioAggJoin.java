package com.evvavio.util.sql.annotation;

import com.evvavio.model.BaseBean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A read-only field holding an aggregate over the rows of another table that point at this row,
 * e.g. {@code @EvvavioAggJoin(label = "明细数", bean = OrderItem.class) Integer itemCount;} selects
 * {@code (SELECT count(a.id) FROM demo_order_item a WHERE a.order_id = demo_order.id) AS item_count}.
 * fun is count, sum, max, min or avg over column; targetColumn is the other table's column (default:
 * the foreign key of this table, its name without the module prefix plus "_id"); selfColumn is this
 * table's column (default id).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioAggJoin {
	String label() default "";

	Class<? extends BaseBean> bean();

	String fun() default "count";

	String column() default "id";

	String targetColumn() default "";

	String selfColumn() default "id";
}
