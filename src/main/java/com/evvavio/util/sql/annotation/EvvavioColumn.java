package com.evvavio.util.sql.annotation;

import com.evvavio.enums.Check;
import com.evvavio.enums.Generatorl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean field as a table column (snake_case of the field name). label is the column
 * comment. check, express and msg are parallel arrays: check[i] is validated with express[i] and
 * reports msg[i] (msg[0] also serves for a missing value when nullable is false). On add, an empty
 * field is filled by generatorMethod (or a method generatorXxx), else by generator, else by
 * generatorValue, in generatorOrder.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EvvavioColumn {
	String label() default "";

	boolean nullable() default true;

	/** varchar length of a String column; longer than 2000 gives text, longer than 16000 longtext. */
	int length() default 255;

	int maxWidth() default 64;

	Check[] check() default {};

	String[] express() default { "" };

	String[] msg() default { "" };

	String checkMethod() default "";

	Generatorl generator() default Generatorl.NONE;

	int generatorOrder() default 0;

	String generatorMethod() default "";

	String generatorValue() default "";
}
