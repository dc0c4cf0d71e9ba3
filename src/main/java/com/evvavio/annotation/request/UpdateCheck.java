package com.evvavio.annotation.request;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 新增/修改控制参数。
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface UpdateCheck {

    /** 是否更新空值的请求参数名 */
    String updateNull() default "updateNull";

    /** 前置清除字段的请求参数名 */
    String preDelete() default "preDelete";

    /** 是否删除子级的请求参数名 */
    String delChildren() default "delChildren";

    /** 级联字段的请求参数名 */
    String cascades() default "cascades";

    /** 提交字段的请求参数名 */
    String jsonKeys() default "jsonKeys";
}
