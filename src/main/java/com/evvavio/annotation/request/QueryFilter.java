package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查询结果控制参数: 排序、输出字段、别名、懒加载、忽略字段、固定字段 (均为逗号分隔)。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface QueryFilter {

    /** 排序的请求参数名 */
    String sortby() default "sortby";

    /** 输出字段的请求参数名 */
    String filters() default "filters";

    /** 别名字段的请求参数名，每个字段的别名取同名参数的值 */
    String aliasKeys() default "aliaskeys";

    /** 懒加载字段的请求参数名 */
    String lazys() default "lazys";

    /** 忽略输出字段的请求参数名 */
    String ignores() default "ignores";

    /** 固定输出字段的请求参数名 */
    String fixeds() default "fixeds";
}
