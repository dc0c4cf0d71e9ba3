package com.evvavio.service;

import com.evvavio.model.BaseBean;

/**
 * This class declares no members, and subclasses fix T to a BaseBean type.
 */
public abstract class PermissionCallbackService<T extends BaseBean> {
}
