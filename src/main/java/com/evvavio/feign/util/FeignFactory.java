package com.evvavio.feign.util;

import com.evvavio.feign.service.JoyaFeignService;
import com.evvavio.model.BaseBean;

/**
 * 创建远程服务客户端。网关地址、项目、版本在每次调用时才读取，所以可在 Spring 上下文就绪前创建。
 */
public class FeignFactory {

    /**
     * @param beanClass 带 @EvvavioTable(name="module_bean") 的远程对象类
     */
    public static <T extends BaseBean> JoyaFeignService<T> make(Class<?> beanClass) {
        return new JoyaFeignService<>(beanClass);
    }
}
