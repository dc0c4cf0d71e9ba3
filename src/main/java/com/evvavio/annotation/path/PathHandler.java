package com.evvavio.annotation.path;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制器路径处理: false 表示不追加 /{project}/{version}/{module} 前缀。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PathHandler {

    /** 是否追加路径前缀 */
    boolean value();
}
