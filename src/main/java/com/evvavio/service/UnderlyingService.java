/*
 * Prepares beans of type T for add, update and delete before concrete services save them. Before
 * an insert, initAddBean checks permissions when department auth is on. It then fills the id,
 * project, timestamps, creator, tenant and table defaults, runs the annotation-driven value
 * generators and field checks, and for tree beans computes the path fields. Update and delete
 * preparation apply the same permission gate and normalize where-conditions through MapperUtil,
 * while the tree helpers keep level, parentIds and parentNames consistent when nodes are added,
 * moved or deleted. Mappers, services and configuration are looked up through
 * ApplicationContextHelp, keyed by the bean class.
 */
package com.evvavio.service;

import com.evvavio.cms.model.User;
import com.evvavio.enums.Check;
import com.evvavio.exception.AppErrorException;
import com.evvavio.interfaces.IService;
import com.evvavio.mapper.IBaseMapper;
import com.evvavio.model.BaseBean;
import com.evvavio.model.IUser;
import com.evvavio.model.TreeBean;
import com.evvavio.model.sql.TokenBeanPermission;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.CheckUtil;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.MapperUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.SnowFlake;
import com.evvavio.util.ThreadLocalUserUtil;
import com.evvavio.util.mybatis.mysql.Column;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioIndex;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * <p>
 * 业务处理类,服务类的
 * </p>
 * 描述：<br>
 *     1 服务类可用继承，生成自己实际的类。<br>
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
abstract class UnderlyingService<T extends BaseBean> extends PermissionsService<T> implements ApplicationEventPublisherAware {

    /**
     * Used only by the generator code in checkInitValue, to log which field and generator failed
     * before the error is rethrown.
     */
    private static final Logger log = LoggerFactory.getLogger(UnderlyingService.class);

    /**
     * Gateway address from the app_gatewat_http property; it is an empty string when the property
     * is absent, and getAppGatewatHttp returns it as is.
     */
    @Value("${app_gatewat_http:}")
    private String appGatewatHttp;

    /**
     * Read from app_dept_auth and false by default; when true, initAddBean, initUpdateBean and
     * initDeleteBean require a user and the matching role permission before doing anything else.
     */
    @Value("${app_dept_auth:false}")
    private Boolean appDeptAuth;

    /**
     * Cache for getBeanClass; it stays null until the generic type of the runtime subclass has
     * been resolved.
     */
    protected Class<T> _beanClass;

    /**
     * Source of the per-table permission settings returned by getPermission.
     */
    @Autowired
    private TokenUserService tokenUserService;

    /**
     * Set by Spring through setApplicationEventPublisher, because the class implements
     * ApplicationEventPublisherAware.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * 添加时调用此方法初始化一些参数
     *
     *@param t
     *@param user
     *@param <TT>
     *@return java.lang.String
     */
    protected <TT extends BaseBean> String initAddBean(TT t, User user) {
        // The permission gate runs before any field is touched, so a rejected add leaves the bean
        // unchanged; the user argument is only required while this gate is on.
        if (getAppDeptAuth()) {
            if (null == user) {
                throw new AppErrorException("没有操作权限,请先登录。");
            }
            //检查是否有添加权限
            if (!hasAddPermission(user, getBeanClass())) {
                throw new AppErrorException("没有操作权限,请见检查角色配置。");
            }
        }
        // The id is produced first because the tree path built at the end of this method embeds it
        // in parentIds.
        String id =  initId(t);
        initProject(t);
        // createTime is always overwritten with the current time, while the creator and tenant
        // fields below are filled only when they are still null.
        initCreateTime(new Date(), t);
        initCreateBy(t);
        initCreateByName(t);
        initTenantCode(t);
        // Table-level defaults apply only to isPublic and readonly values the caller left null; a
        // bean class without the table annotation keeps them as they are.
        EvvavioTable table = EvvavioBeanMetaUtil.getEvvavioTable(getBeanClass());
        if (null != table) {
            Boolean isPublic = t.getIsPublic();
            if (null == isPublic) {
                t.setIsPublic(table.isPublic());
            }
            Boolean readonly = t.getReadonly();
            if (null == readonly) {
                t.setReadonly(table.readonly());
            }
        }
        // Generators run before validation, so generated values are checked by the same rules as
        // values sent by the caller.
        checkInitValue(t);
        checkAddField(t);
        // The data owner fields come from the passed user, not from the thread-local user used for
        // createBy, and each one is set only if it is still null.
        if (null != user) {
            if (null == t.getDataOwnerDeptId()) {
                t.setDataOwnerDeptId(user.getFullDeptIds());
            }
            if (null == t.getDataOwnerDeptName()) {
                t.setDataOwnerDeptName(user.getFullDeptName());
            }
            if (null == t.getDataOwnerUserId()) {
                t.setDataOwnerUserId(user.getId());
            }
            if (null == t.getDataOwnerUserName()) {
                t.setDataOwnerUserName(user.getNickname());
            }
        }
        // Only beans whose class extends TreeBean get level and path fields; a root node's
        // parentIds is its own id, so this step needs the id from initId.
        if(ReflectUtil.isExtendsClass(getBeanClass(),TreeBean.class)){
            treeAddBefault(id, t);
        }
        // Returns the id as text; when t is null, initId yields the string "null".
        return id;
    }

    /**
     * 初始化更新方法
     *
     *@param conditions
     *@param t
     *@param user
     *@return void
     */
    protected void initUpdateBean(List<WhereCondition> conditions, T t, User user) {
        // Uses the same login and role gate as adds, checked against update permission for this
        // service's bean class.
        if (getAppDeptAuth()){
            if (null == user) {
                throw new AppErrorException("没有操作权限,请先登录。");
            }
            if(!hasUpdatePermission(user, getBeanClass())){
                throw new AppErrorException("没有操作权限,请见检查角色配置。");
            }
        }
        // Project and updateBy are filled only when missing, but lastModificationTime is always
        // set to now, so every update stamps it.
        initProject(t);
        initUpdateBy(t);
        initUpdateTime(new Date(), t);
        // Null or empty condition lists are passed through untouched; any other list is normalized
        // by MapperUtil.fixedConditionList.
        if (null != conditions && conditions.size() > 0) {
            MapperUtil.fixedConditionList(conditions);
        }
    }


    /**
     * 初始化删除方法
     *
     *@param conditions
     *@param t
     *@param user 当前用户  appDeptAuth=true 是，需制定此值
     *@return void
     */
    protected void initDeleteBean(List<WhereCondition> conditions, T t, User user) {
            // Delete preparation only checks delete permission and normalizes conditions; no audit
            // fields are written to t.
            if (getAppDeptAuth()){
                if (null == user) {
                    throw new AppErrorException("没有操作权限,请先登录。");
                }
                if(!hasDeletePermission(user, getBeanClass())){
                    throw new AppErrorException("没有操作权限,请见检查角色配置。");
                }
            }
        if (null != conditions && conditions.size() > 0) {
            MapperUtil.fixedConditionList(conditions);
        }
    }

    /**
     * 获取当前指定类的权限配置
     *
     *@param beanClass
     *@return com.evvavio.model.sql.TokenBeanPermission
     */
    protected TokenBeanPermission getPermission(Class<? extends BaseBean> beanClass) {
       // Permissions are stored per table, so the bean class is first mapped to its table name.
       String tableName =  ApplicationContextHelp.getTableNameByBeanClass(beanClass);
        return tokenUserService.getTablePermission(tableName);
    }


    /**
     * 注入 applicationEventPublisher
     *
     *@param applicationEventPublisher
     *@return void
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * 提前 class 表字段信息
     *
     *@return java.util.List<java.lang.String>
     */
    protected List<String> getBeanTableColumn() {
        // Requires the bean class to carry EvvavioTable, whose name is used to read the live
        // column list through the mapper. Each column name is converted with
        // MapperUtil.underlineToHump and returned in the order the mapper gives.
        Class<?> beanClass = getBeanClass();
        EvvavioTable table = ReflectUtil.getClassAnnotation(beanClass, EvvavioTable.class);
        if (null == table) {
            throw new RuntimeException(beanClass.getName() + " 未配置 @Table 注解");
        }
        String tableName = table.name();
        List<Column> columns = getMapper().getColumn(tableName);

        List<String> names = new ArrayList<>();
        for (Column c : columns) {
            names.add(MapperUtil.underlineToHump(c.getColumnName()));
        }
        return names;
    }


    //产生ID
    private <TT extends BaseBean>String initId(TT t) {
        // A caller-supplied id is kept, and an empty string counts as an id; only a null id is
        // replaced by a SnowFlake id, which is written back so later steps see it.
        String id = null;
        if (null != t) {
            id = t.getId();
            if (null == id) {
                id = SnowFlake.getNextId();
                t.setId(id);
            }
        }
        return id + "";
    }


    // 初始化 追加字段  项目名称
    private <TT extends BaseBean> void  initProject(TT t) {
        // The project, tenant, creator and updater helpers all follow one rule: a non-null value
        // is left alone, otherwise it is filled from configuration or the current user.
        if (null != t) {
            String project = t.getProject();
            if (null == project) {
                t.setProject(getProject());
            }
        }
    }


    // 初始化 追加字段  租户
    private <TT extends BaseBean> void  initTenantCode(TT t) {
        if (null != t) {
            String tenantCode = t.getTenantCode();
            if (null == tenantCode) {
                t.setTenantCode(getTenantCode());
            }
        }
    }


    // 初始化 追加字段  创建人 ID
    private <TT extends BaseBean> void initCreateBy(TT t) {
        // The creator comes from ThreadLocalUserUtil, so when no user is bound to the thread
        // createBy stays null.
        IUser user = ThreadLocalUserUtil.getCurrentUser();
        if (null != user && null != t) {
            String createBy = t.getCreateBy();
            if (null == createBy) {
                t.setCreateBy(user.getId());
            }
        }
    }



    // 初始化 追加字段  创建人 名称
    private <TT extends BaseBean> void initCreateByName(TT t) {
        // createByName uses the thread user's nickname, independently of the user passed to
        // initAddBean.
        IUser user = ThreadLocalUserUtil.getCurrentUser();
        if (null != user && null != t) {
            String createByName = t.getCreateByName();
            if (null == createByName) {
                t.setCreateByName(user.getNickname());
            }
        }
    }


    // 初始化 追加字段  更新人 ID
    private void initUpdateBy(T t) {
        // updateBy is filled only when null, so a value already set on the same bean is kept.
        IUser user = ThreadLocalUserUtil.getCurrentUser();
        if (null != user && null != t) {
            String updateBy = t.getUpdateBy();
            if (null == updateBy) {
                t.setUpdateBy(user.getId());
            }
        }
    }



    // 初始化 追加字段   创建时间
    private <TT extends  BaseBean> void initCreateTime(Date createTime, TT t) {
        if (null != createTime && null != t) {
            t.setCreateTime(createTime);
        }
    }



    // 初始化 追加字段  最后操作时间
    private void initUpdateTime(Date lastModificationTime, T t) {
        if (null != lastModificationTime && null != t) {
            t.setLastModificationTime(lastModificationTime);
        }
    }


    /**
     * 获取此 Service 对应的 Class
     *
     *@return java.lang.Class<T>
     */
    public Class<T> getBeanClass() {
        // Resolved lazily from the runtime subclass through ReflectUtil with type index 0; if
        // nothing is found, the field stays null and the lookup repeats on the next call.
        if (null == _beanClass) {
            Class<?> beanClass = ReflectUtil.getActualTypeClass(getClass(), 0);
            if (null != beanClass) {
                _beanClass = (Class<T>) beanClass;
            }
        }
        return _beanClass;
    }


    /**
     * 获取此 Service 对应 class 的 mapper
     *
     *@return com.evvavio.mapper.IBaseMapper
     */
    public IBaseMapper<T> getMapper() {
        // The mapper is looked up on every call rather than cached.
        return ApplicationContextHelp.getMapperByBeanClass(getBeanClass());
    }


    public <I extends BaseBean> IService<I> getService(Class<I> beanClass) {
        return ApplicationContextHelp.getServiceByBeanClass(beanClass);
    }

    /**
     * 获取租户
     *
     *@return java.lang.String
     */
    public String getTenantCode() {
        return ApplicationContextHelp.getTenantCode();
    }


    /**
     * 获取配置的当前项目名称
     *
     *@return java.lang.String
     */
    public String getProject() {
        return ApplicationContextHelp.getProject();
    }


    /**
     * 获取配置的当前的网关地址
     *
     *@return java.lang.String
     */
    public String getAppGatewatHttp() {
        return appGatewatHttp;
    }


    /**
     * 获取配置的当前模块名称
     *
     *@return java.lang.String
     */
    public String getModule() {
        return ApplicationContextHelp.getModule();
    }


    /**
     * 获取配置的当前应用的版本
     *
     *@return java.lang.String
     */
    public String getVersion() {
        return ApplicationContextHelp.getVersion();
    }


    /**
     * 获取指定 class 对应的 mapper
     *
     *@param beanClass 返回指定bean,对应的 mapper
     *@return com.evvavio.mapper.IBaseMapper
     */
    public <TT extends BaseBean> IBaseMapper<TT> getMapper(Class<TT> beanClass) {
        return ApplicationContextHelp.getMapperByBeanClass(beanClass);
    }


    /**
     * 树结构Update同步更新时，调用此参数更新相关的追加字段
     * 1 更新子字段的父名称
     * 2 更新子字段的父ID
     * 3 更新子字段的level
     *
     *@param id 需要更新的bean的ID
     *@param json 需要更新的bean
     *@param conditions 非父级变更时的更新条件
     *@return java.lang.Integer 更新返回值
     */
    protected Integer treeUpdateBefault(String id, T json, List<WhereCondition> conditions) {
        // The update takes one of two paths. A parent change rewrites the path fields of this node
        // and of all its descendants; any other update goes straight to updateBy with the given
        // conditions.
        TreeBean treeBean = (TreeBean) json;
        Integer total = null;
        Boolean updatePid = false;
        TreeBean old = null;
        Set<String> jsonKeys = treeBean.getJsonKeys();
        String pid = treeBean.getPid();
        // A missing updateNull counts as false, so a null pid only triggers a move when the caller
        // explicitly asks to write nulls.
        Boolean updateNull = null == treeBean.getUpdateNull() ? false : treeBean.getUpdateNull();
        if (null != id && null != jsonKeys && jsonKeys.contains("pid") && (null != pid || updateNull)) {
            // The stored row is read with permissions ignored, so the old parent and path are
            // available even if the current user could not query it.
            old = (TreeBean) getService(getBeanClass()).getQuery().eq("id", id).ignorePermissions(true).one();
            String oPid = old.getPid();
            String nPid = ((TreeBean) json).getPid();
            // Blank and null pids are treated alike, so changing pid from "" to null is not a
            // move.
            if (null != oPid && oPid.trim().length() == 0) {
                oPid = null;
            }
            if (null != nPid && nPid.trim().length() == 0) {
                nPid = null;
            }
            //如果两个相等情况不用变化
            Boolean recalculate = ((TreeBean) json).getRecalculate();
            // A move is detected when exactly one of the two pids is null or when both differ. For
            // example, old "a" and new "a" is no move, while old "a" and new null is one. The
            // recalculate flag forces the rebuild even without a change.
            if ((null != recalculate && recalculate) || (null != oPid && null == nPid) || (null == oPid && null != nPid) || (null != oPid && null != nPid && !oPid.equals(nPid))) {
                updatePid = true;
            }
        }
        if (updatePid) {
            // The written keys are widened so the recomputed path fields are saved together with
            // whatever the caller sent.
            Set<String> keys = new HashSet<>(json.getJsonKeys());
            keys.add("pid");
            keys.add("level");
            keys.add("parentIds");
            keys.add("parentNames");
            json.setJsonKeys(keys);
            // Descendants are found by the old parentIds plus a comma, before this node is saved.
            // For an old path "r,n", the like condition matches on "r,n,", which excludes the node
            // itself.
            String parentIds = old.getParentIds();
            //先按oldBean的级联向下查询到所有的子级
            List<T> sub = getService(getBeanClass()).getQuery().like("parentIds", parentIds + ",").list();
            // 然后更新当前节点，此时应该更新的字段，父级ID/level/父级名称
            treeBean.setParentIds(null);
            // These values are cleared here and then rebuilt by treeAddBefault from the new
            // parent.
            treeBean.setLevel(null);
            // If name is neither set nor among the keys, the stored name is reused so that the
            // rebuilt parentNames carries the real name.
            if (null == treeBean.getName() && !keys.contains("name")) {
                treeBean.setName(old.getName());// 名称不在请求中时，父级名称路径用原名称
            }
            treeAddBefault(id,json);//更新父级，父级名称等非空字段,
            // The flag is reset before this node is saved; the children below are saved with it
            // set to true.
            treeBean.setRecalculate(false);
            total = getService(getBeanClass()).update(json);

            //遍历更新整个子级树状结构
            if (null != sub && sub.size() > 0) {
                // Each descendant is saved with recalculate set to true and its written keys
                // limited to pid, level, parentIds and parentNames.
                for (T t : sub) {
                    ((TreeBean) t).setRecalculate(true);
                    Set<String> subkeys = new HashSet<>();
                    subkeys.add("pid");
                    subkeys.add("level");
                    subkeys.add("parentIds");
                    subkeys.add("parentNames");
                    t.setJsonKeys(subkeys);
                    getService(getBeanClass()).update(t);
                }
            }
        } else {
            ((TreeBean) json).setRecalculate(false);
            // With no move, the conditions are used as given and the returned count becomes the
            // result.
            total =  getService(getBeanClass()).updateBy(conditions, json);
        }
        return total;
    }


    /**
     * 新增树状结构的 时候需要更新的树状结构的特殊字段
     *
     *@param id
     *@param json
     *@return TT
     */
    protected <TT extends BaseBean> TT treeAddBefault(String id, TT json) {
        // A missing id is generated here as well, and the bean's id is always set to the id used
        // in the path.
        if (null == id) {
            id = SnowFlake.getNextId();
        }
        json.setId(id);
        TreeBean tb = (TreeBean) json;
        TreeBean parentBean = null;
        String pid = tb.getPid();
        // A blank pid, or a pid whose parent row is not found, makes the node a root.
        if (null != pid && pid.trim().length() > 0) {
            T p = getService(getBeanClass()).getById(pid);
            if (null != p) {
                parentBean = (TreeBean) p;
            }
        }
        if (null != parentBean) {
            // For example, a parent with level 1, parentIds "a,b" and parentNames "A,B" gives the
            // new node c named "C" level 2, parentIds "a,b,c" and parentNames "A,B,C".
            tb.setLevel(parentBean.getLevel() + 1);
            tb.setParentIds(parentBean.getParentIds() + "," + id);
            tb.setParentNames(parentBean.getParentNames() + "," + tb.getName());
        } else {
            // For a root node, id "c" and name "C" give level 0, parentIds "c" and parentNames
            // "C".
            tb.setLevel(0);
            tb.setParentIds(id);
            tb.setParentNames(tb.getName());
        }
        return json;
    }

    protected Integer treeDelBefault(List<WhereCondition> conditions, T json) {
        Integer total = null;
        // Collects the ids of all rows matched by the delete conditions, then checks whether any
        // row has one of them as pid; only direct children are looked for here.
        List<String> ids = getService(getBeanClass()).getQuery().andConditions(conditions).listValue("id", String.class);
        if (null != ids && ids.size() > 0) {
            //判断是否有下级
            List<String> subIds = getService(getBeanClass()).getQuery().in("pid", ids).listValue("id", String.class);
            if (null != subIds && subIds.size() > 0) {
                // Cascading needs delChildren set to true on the passed bean; without it, any
                // child blocks the delete.
                if (null != json && null != ((TreeBean) json).getDelChildren() && ((TreeBean) json).getDelChildren()) {
                    //各个子级单独删除。
                    for (String sid : subIds) {
                        try {
                            // Each child is deleted through the service using a fresh bean made
                            // with newInstance and flagged delChildren. That requires an
                            // accessible no-argument constructor, and any exception ends the loop
                            // with an AppErrorException carrying its message.
                            T s = this.getBeanClass().newInstance();
                            ((TreeBean) s).setDelChildren(true);
                            this.getService(getBeanClass()).delete(sid, s);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 子级删除失败时不再删除父级
                            throw new AppErrorException("删除子级失败:" + e.getMessage());
                        }
                    }
                } else {
                    //不允许不删除子级联级联删除、。
                    throw new AppErrorException("有子级无法直接删除，请先删除子级后再试，或使用delChildren=true 级联删除所有子级");
                }
            }
        }
        return total;
    }


    /**
     * 数据保存失败
     *
     *@param e
     *@return void
     */
    protected void catchAddError(Exception e) {
        // Looks for the text ' for key ' followed by a quoted key name, as in a MySQL
        // duplicate-key error. For "Duplicate entry 'x' for key 'uk_code'", sIndex lands just
        // after the opening quote and eIndex on the closing one, giving uk_code.
        String message = e.getMessage();
        String sname = "' for key '";
        String errorResult = null;
        if (null != message && message.indexOf(sname) != -1) {
            Integer sIndex = message.indexOf(sname) + sname.length();
            Integer eIndex = message.indexOf("'", sIndex);
            String key = message.substring(sIndex, eIndex);
            // The key name is matched against the bean's declared indexes. errorMsg wins, then
            // comment, and an unknown key drops the message so the generic text is used.
            EvvavioIndex index = EvvavioBeanMetaUtil.getBeanIndex(getBeanClass(), key);
            if(null != index) {
                message = index.errorMsg();
                if (null == message || "".equals(message)) {
                    message = index.comment();
                }
            } else {
                message = null;
            }
        }
        // When no index text is found, the generic message is shown and the raw database message
        // is passed as the second argument; the method always ends by throwing.
        if (null == message || "".equals(message)) {
            message = "数据添加失败";
            errorResult = e.getMessage();
        }
        throw new AppErrorException(message, errorResult);
    }



    //执行字段校验 优先级： checkMethod ->  check
    private <TT extends BaseBean> void checkAddField(TT t) {
        // Only fields returned as check columns are validated. A null value passes when nullable
        // and fails otherwise, using the first msg entry or a default text.
        Map<String, EvvavioColumn> columns = EvvavioBeanMetaUtil.getBeanCheckColumns(t.getClass());
        if (null != columns && columns.size() > 0) {
            for (String fieldName : columns.keySet()) {
                EvvavioColumn jcolumn = columns.get(fieldName);
                //检查逻辑
                Object value = JsonUtil.getValue(t, fieldName);
                String checkMethod = jcolumn.checkMethod();
                String[] checkMessage = jcolumn.msg();
                // msg is read from index 0, so the msg array must have at least one entry.
                String msg = checkMessage[0];
                Boolean nullable = jcolumn.nullable();

                if (null == value && nullable) {
                    //如果允许为空，那么就不验证直接了
                    continue;
                } else if (null == value && !nullable) {
                    if (null == msg || "".equals(msg)) {
                        msg = "参数：" + fieldName + " 值不能为空";
                    }
                    throw new AppErrorException(msg);
                }

                //1 首先检查 checkMethod
                String invokeName = checkMethod;
                Method method = null;
                // Without an explicit checkMethod, the method name is check plus the field name as
                // converted by NameUtil.toStartHump. getDeclaredMethod only finds a no-argument
                // method declared on the bean's own class, and a failed lookup falls through to
                // the check rules.
                if ("".equals(invokeName)) {
                    invokeName = "check" + NameUtil.toStartHump(fieldName);
                }
                try {
                    method = t.getClass().getDeclaredMethod(invokeName);
                } catch (NoSuchMethodException | SecurityException e) {}

                // A found method replaces the check rules entirely: only a Boolean false fails,
                // and any other result, including null, accepts the value.
                if (null != method) {
                    try {
                        method.setAccessible(true);
                        Object methodValue = method.invoke(t);
                        //检查当前目前的值是否符合校验方法的要求
                        if (null != methodValue && methodValue instanceof  Boolean) {
                            // 未通过校验，抛出异常信息
                            Boolean isValid = (Boolean) methodValue;
                            if (!isValid) {
                                if (null == msg || "".equals(msg)) {
                                    msg = fieldName + " 值 " + value + " 不符合要求,详细见:" + checkMethod + " 要求";
                                }
                                throw new AppErrorException(msg);
                            }
                        }
                        continue;
                    } catch (Exception e) {
                        String message = e.getMessage();
                        if (null ==  message) {
                            message = e.getCause().getMessage();
                        }
                        e.printStackTrace();
                        String result = fieldName + " 值验证发生错误，checkMethod" + checkMethod;
                        throw new AppErrorException(message, result);
                    }
                }

                // 2 其次检查 check
                Check[] check = jcolumn.check();
                String[] express = jcolumn.express();
                // Each check entry is paired by position with an express entry and a msg entry, so
                // both arrays must be at least as long as check.
                for (int i = 0; i < check.length; i++) {
                    CheckUtil.checkAddField(fieldName, value, check[i], nullable, express[i], checkMessage[i]);
                }
            }
        }
    }



    //执行初始化公式 优先级： generatorMethod ->  generator ->  generatorValue
    private <TT extends BaseBean> void checkInitValue(TT t) {
        // Columns are sorted by generatorOrder in ascending order, so a field with order 1 gets
        // its value before a field with order 2.
        Map<String, EvvavioColumn> columns = EvvavioBeanMetaUtil.getBeanInitColumns(t.getClass());
        List<Object[]> list = null;
        if (null != columns && columns.size() > 0) {
            list = new ArrayList<>();
            for (String fieldName : columns.keySet()) {
                Object[] item = new Object[2];
                item[0] = fieldName;
                item[1] = columns.get(fieldName);
                list.add(item);
            }
            //按照顺序重新排序
            list.sort(new Comparator<Object[]>() {
                @Override
                public int compare(Object[] o1, Object[] o2) {
                    EvvavioColumn j1 = (EvvavioColumn) o1[1];
                    EvvavioColumn j2 = (EvvavioColumn) o2[1];
                    return  j1.generatorOrder() - j2.generatorOrder();
                }
            });
        }
        if (null != list) {
            for (Object[] item : list) {
                String fieldName = (String) item[0];
                EvvavioColumn jcolumn = (EvvavioColumn) item[1];
                //检查逻辑
                Object value = JsonUtil.getValue(t, fieldName);
                // Only null fields are generated; values sent by the caller are never replaced.
                if (null == value) {
                    String generatorMethod = jcolumn.generatorMethod();
                    // Sources are tried in this order: a generator method, then the generator's
                    // supplier string, then generatorValue. A method that exists, or a supplier
                    // string that is non-null, ends the search even when it yields no value.
                    String generatorValue = jcolumn.generator().fun.get();
                    String initValue = jcolumn.generatorValue();


                    //1 首先检查 generatorMethod
                    String invokeName = generatorMethod;
                    Method method = null;
                    if ("".equals(invokeName)) {
                        // The default method name is generator plus the field name as converted by
                        // NameUtil.toStartHump, looked up only among the bean class's own
                        // no-argument methods.
                        invokeName = "generator" + NameUtil.toStartHump(fieldName);
                    }

                    try {
                        method = t.getClass().getDeclaredMethod(invokeName);
                    } catch (NoSuchMethodException | SecurityException e) {}


                    if (null != method) {
                        try {
                            method.setAccessible(true);
                            // A null result leaves the field empty and skips the generator and
                            // generatorValue steps.
                            Object methodValue = method.invoke(t);
                            //生成值为空时不赋值
                            if (null == methodValue) {
                                continue;
                            }
                            ReflectUtil.setFieldValue(t, fieldName, methodValue);
                            continue;
                        } catch (Exception e) {
                            String result = t.getClass() +   "执行生成值方法发生错误 字段:" + fieldName + " generatorMethod:" + generatorMethod;
                            log.warn(result);
                            String message = e.getMessage();
                            if (null ==  message) {
                                // When an exception carries no message, its cause's message is
                                // used instead.
                                message = e.getCause().getMessage();
                            }
                            throw new AppErrorException(message, result);
                        }
                    }
                    // 2 其次检查 generator
                    if (null != generatorValue) {
                        try {
                            // The supplier's string is converted to the field's type by
                            // ReflectUtil; a null conversion leaves the field unset and skips
                            // generatorValue.
                            Object typeValue = ReflectUtil.str2FieldValue(t.getClass(), fieldName, generatorValue);
                            if (null == typeValue) {
                                continue;
                            }
                            ReflectUtil.setFieldValue(t, fieldName, typeValue);
                            continue;
                        } catch (Exception e) {
                            String result = t.getClass() +   "执行生成值方法发生错误 字段:" + fieldName + " generator:" + jcolumn.generator().name();
                            log.warn(result);
                            throw new AppErrorException(e.getMessage(), result);

                        }
                    }

                    //3 最后检查 initValue
                    //先尝试转为定义的数据类型
                    if (!"".equals(initValue)) {
                        try {
                            // An empty generatorValue means no default; otherwise the text is
                            // converted to the field's type before it is set, and a null
                            // conversion leaves the field unset.
                            Object typeValue = ReflectUtil.str2FieldValue(t.getClass(), fieldName, initValue);
                            if (null == typeValue) {
                                continue;
                            }
                            ReflectUtil.setFieldValue(t, fieldName, typeValue);
                        } catch (Exception e) {
                            String result = t.getClass() +   "执行生成值方法发生错误 字段:" + fieldName + " generator:" + jcolumn.generator().name();
                            log.warn(result);
                            throw new AppErrorException(e.getMessage(), result);
                        }
                    }

                }
            }

        }
    }

}
