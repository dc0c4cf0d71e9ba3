/*
 * Spring event whose source is the list of beans modified together in one batch.
 */
package com.evvavio.event;

import com.evvavio.cms.model.User;

import java.util.List;

/**
 * 批量修改事件。
 *
 * @param <T> 对象类型
 */
public class BeanBatchUpdateEvent<T> extends BeanEvent<T> {

    private static final long serialVersionUID = 1L;

    /**
     * The class is passed explicitly because an empty list has no element to read it from.
     */
    public BeanBatchUpdateEvent(Class<T> beanClass, List<T> beans, User user) {
        super(beans, beanClass, user);
    }

    @SuppressWarnings("unchecked")
    public List<T> getBeans() {
        return (List<T>) getSource();
    }
}
