package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 时段条件: period=开始字段,结束字段,值 (开始字段 &lt;= 值 且 结束字段 &gt;= 值)。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Period {

    /** 请求参数名 */
    String value() default "period";
}
