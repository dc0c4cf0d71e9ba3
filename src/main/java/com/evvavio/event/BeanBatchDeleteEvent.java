/*
 * Spring event whose source is the list of beans deleted together in one batch.
 */
package com.evvavio.event;

import com.evvavio.cms.model.User;

import java.util.List;

/**
 * 批量删除事件。
 *
 * @param <T> 对象类型
 */
public class BeanBatchDeleteEvent<T> extends BeanEvent<T> {

    private static final long serialVersionUID = 1L;

    /**
     * The class is passed explicitly because an empty list has no element to read it from.
     */
    public BeanBatchDeleteEvent(Class<T> beanClass, List<T> beans, User user) {
        super(beans, beanClass, user);
    }

    @SuppressWarnings("unchecked")
    public List<T> getBeans() {
        return (List<T>) getSource();
    }
}
