/*
 * Base Spring ApplicationEvent for bean changes; subclasses pass the bean or list as source and
 * cast it back to their element type in their own getters.
 */
package com.evvavio.event;

import com.evvavio.cms.model.User;

import org.springframework.context.ApplicationEvent;

/**
 * 数据对象事件: source 为对象 (批量事件为对象列表)，beanClass 为对象类型，user 为操作用户。
 *
 * @param <T> 对象类型
 */
public abstract class BeanEvent<T> extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final Class<?> beanClass;

    /**
     * transient, so a serialized event loses the user and getUser returns null after
     * deserialization.
     */
    private final transient User user;

    protected BeanEvent(Object source, Class<?> beanClass, User user) {
        super(source);
        this.beanClass = beanClass;
        this.user = user;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    public User getUser() {
        return user;
    }
}
