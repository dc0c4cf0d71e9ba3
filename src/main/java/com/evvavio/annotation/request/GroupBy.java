package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分组参数: groupby=分组字段, aggfun=聚合函数, havings=having 条件字段, groupsortby=分组排序。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface GroupBy {

    /** 分组字段的请求参数名 */
    String groupbyKeys() default "groupby";

    /** 聚合函数的请求参数名 */
    String aggfuns() default "aggfun";

    /** having 条件字段的请求参数名 */
    String havings() default "havings";

    /** 分组排序的请求参数名 (与普通排序 sortby 分开) */
    String sortby() default "groupsortby";
}
