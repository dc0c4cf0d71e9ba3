package com.evvavio.annotation.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志: value 为日志内容 (可含 ${bean})，type 为空时按请求方式确定。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {

    /** 日志内容 */
    String value();

    /** 日志类型 */
    String type() default "";
}
