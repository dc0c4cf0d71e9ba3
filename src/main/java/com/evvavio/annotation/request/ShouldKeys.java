package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 满足其一的条件: shouldkeys=k1,k2 (OR 条件组)。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ShouldKeys {

    /** 请求参数名 */
    String value() default "shouldkeys";
}
