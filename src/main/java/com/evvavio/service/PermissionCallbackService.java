package com.evvavio.service;

import com.evvavio.cms.model.User;
import com.evvavio.model.BaseBean;

/**
 * Declares the hooks before add, update and delete (for a user, a super admin and an admin) that
 * PermissionsService implements. Subclasses fix T to a BaseBean type.
 */
public abstract class PermissionCallbackService<T extends BaseBean> {

    /** 新增前 */
    protected abstract void addBeforeCall(User user, T bean);

    /** 超级管理员新增前 */
    protected abstract void superAdminAddBeforeCall(User user, T bean);

    /** 管理员新增前 */
    protected abstract void adminAddBeforeCall(User user, T bean);

    /** 修改前 */
    protected abstract void updateBeforeCall(User user, T bean);

    /** 超级管理员修改前 */
    protected abstract void superAdminUpdateBeforeCall(User user, T bean);

    /** 管理员修改前 */
    protected abstract void adminUpdateBeforeCall(User user, T bean);

    /** 删除前 */
    protected abstract void deleteBeforeCall(User user, T bean);

    /** 超级管理员删除前 */
    protected abstract void superAdminDeleteBeforeCall(User user, T bean);

    /** 管理员删除前 */
    protected abstract void adminDeleteBeforeCall(User user, T bean);
}
