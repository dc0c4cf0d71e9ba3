package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 模糊搜索: searchby=f1,f2 为搜索字段，keywords 为关键字 (OR 条件组)。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface SearchBy {

    /** 搜索字段的请求参数名 */
    String key() default "searchby";

    /** 关键字的请求参数名 */
    String value() default "keywords";
}
