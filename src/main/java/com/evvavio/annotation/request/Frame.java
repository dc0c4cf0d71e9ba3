package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 区间条件: frame=字段,开始值,结束值[,...]。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Frame {

    /** 请求参数名 */
    String value() default "frame";
}
