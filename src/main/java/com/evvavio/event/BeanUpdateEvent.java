/*
 * Spring event whose source is one modified bean, typed by that bean's runtime class.
 */
package com.evvavio.event;

import com.evvavio.cms.model.User;

/**
 * 单个对象修改事件。
 *
 * @param <T> 对象类型
 */
public class BeanUpdateEvent<T> extends BeanEvent<T> {

    private static final long serialVersionUID = 1L;

    /**
     * bean must be non-null, since getClass is called on it to get the runtime subclass.
     */
    public BeanUpdateEvent(T bean, User user) {
        super(bean, bean.getClass(), user);
    }

    @SuppressWarnings("unchecked")
    public T getBean() {
        return (T) getSource();
    }
}
