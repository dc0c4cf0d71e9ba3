package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 必须满足的条件: mustkeys=k1,k2 (AND 条件组)。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MustKeys {

    /** 请求参数名 */
    String value() default "mustkeys";
}
