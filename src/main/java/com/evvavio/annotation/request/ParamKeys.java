package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 条件参数: 参数 paramkeys=k1,k2 列出条件字段，各字段的值取同名参数 (AND 条件组)。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamKeys {

    /** 请求参数名 */
    String value() default "paramkeys";
}
