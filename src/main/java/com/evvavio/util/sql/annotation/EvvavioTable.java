package com.evvavio.util.sql.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a BaseBean subclass to a table named {@code module_bean}, e.g.
 * {@code @EvvavioTable(name = "demo_user", comment = "用户", indexes = @EvvavioIndex(name = "uk_user_code", columns = "code", unique = true, errorMsg = "编号已存在"))}.
 * isPublic/readonly are the defaults written into a new row's is_public/readonly.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioTable {
	String name();

	boolean isPublic() default false;

	boolean readonly() default false;

	String comment() default "";

	/** Indexes created (or rebuilt) at startup by the auto-DDL. */
	EvvavioIndex[] indexes() default {};
}
