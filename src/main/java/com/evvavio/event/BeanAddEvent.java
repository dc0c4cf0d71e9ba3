/*
 * Spring event whose source is one newly added bean, typed by that bean's runtime class.
 */
package com.evvavio.event;

import com.evvavio.cms.model.User;

/**
 * 单个对象新增事件。
 *
 * @param <T> 对象类型
 */
public class BeanAddEvent<T> extends BeanEvent<T> {

    private static final long serialVersionUID = 1L;

    public BeanAddEvent(T bean, User user) {
        // bean must be non-null, since getClass is called on it to get the runtime subclass.
        super(bean, bean.getClass(), user);
    }

    @SuppressWarnings("unchecked")
    public T getBean() {
        return (T) getSource();
    }
}
