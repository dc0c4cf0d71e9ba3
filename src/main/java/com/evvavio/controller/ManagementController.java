/*
 * Exposes two endpoints that work across registered beans rather than one type: one describes the
 * fields of every bean whose table name starts with a module prefix, the other fills missing salt
 * and AES key values on users. Field descriptions come from the column, result, join and
 * aggregate-join annotations through four near-identical helpers that pick a display width by Java
 * type. The remaining public methods map a module and bean name to a table name of the form
 * module_bean and from there to a bean class or a registered BaseController.
 */
package com.evvavio.controller;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.annotation.path.PathHandler;
import com.evvavio.cms.model.User;
import com.evvavio.enums.Generatorl;
import com.evvavio.exception.AppErrorException;
import com.evvavio.interfaces.IService;
import com.evvavio.model.BaseBean;
import com.evvavio.model.web.Response;
import com.evvavio.model.web.ResponseFactory;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;
import com.evvavio.util.sql.annotation.EvvavioAggJoin;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioJoin;
import com.evvavio.util.sql.annotation.EvvavioResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@PathHandler(false)
public class ManagementController<T extends BaseBean> {

    /**
     * 获取数据 label 名称
     * @param project
     * @param module
     * @return
     */
    @GetMapping(value = "/{project}/{version}/{module}/labels")
    public Response<?> getLabels(@PathVariable String project, @PathVariable String module){
        // Matching is a plain prefix test on the table name, so module "cms" selects "cms_user"
        // but also any table whose name merely begins with "cms".
        Map<String, Class<? extends BaseBean>> tableBean = EvvavioBeanMetaUtil.getAllTableBean();
        List<Class<? extends BaseBean>> beans = new ArrayList<>();
        for (String tableName: tableBean.keySet()) {
            if (tableName.startsWith(module)) {
                beans.add(tableBean.get(tableName));
            }
        }
        JSONObject labelsJson = new JSONObject();
        for(Class<? extends BaseBean> bean: beans){
            JSONObject beanJson = new JSONObject();
            Map<Field, EvvavioColumn> columnsMap = ReflectUtil.getFieldAnnotationMap(bean, EvvavioColumn.class);
            Map<Field, EvvavioResult> resultsMap = ReflectUtil.getFieldAnnotationMap(bean, EvvavioResult.class);
            Map<Field, EvvavioJoin> joinMap = ReflectUtil.getFieldAnnotationMap(bean, EvvavioJoin.class);
            Map<Field, EvvavioAggJoin> aggJoinMap = ReflectUtil.getFieldAnnotationMap(bean, EvvavioAggJoin.class);
            
            // The four maps are merged into one object keyed by field name in the order column,
            // result, join, aggregate join, so a field carrying several of these annotations keeps
            // the entry from the last one.
            if (null != columnsMap) {
                for(Field field: columnsMap.keySet()){
                    EvvavioColumn jc = columnsMap.get(field);
                    String prop = field.getName();
                    beanJson.put(prop, getColumnJson(jc, field));
                }
            }
            if (null != resultsMap) {
                for(Field field: resultsMap.keySet()){
                    EvvavioResult jc = resultsMap.get(field);
                    String prop = field.getName();
                    beanJson.put(prop, getResultJson(jc, field));
                }
            }
            if (null != joinMap) {
                for(Field field: joinMap.keySet()){
                    EvvavioJoin jc = joinMap.get(field);
                    String prop = field.getName();
                    beanJson.put(prop, getJoinJson(jc, field));
                }
            }
            if (null != aggJoinMap) {
                for(Field field: aggJoinMap.keySet()){
                    EvvavioAggJoin jc = aggJoinMap.get(field);
                    String prop = field.getName();
                    beanJson.put(prop, getAggJoinJson(jc, field));
                }
            }
            // Beans are keyed by simple class name, so two selected classes sharing a simple name
            // leave only the later one.
            labelsJson.put(bean.getSimpleName(), beanJson);
        }
        return ResponseFactory.makeSuccess(labelsJson);
    }    

    /**
     * 初始化用户数据加密字典和盐值
     * @param project
     * @param version
     * @return
     */
    @GetMapping(value = "/{project}/{version}/cms/user/initAES")
    public Response<?> initAES(@PathVariable String project, @PathVariable String version){
        String module = "cms";
        String bean = "user";
        Integer total = 0;
        // getApiController throws AppErrorException when no controller is registered for the
        // cms_user table.
        BaseController<?> controller = getApiController(module, bean);
        if (null != controller) {
            BaseController<User> userController = (BaseController<User>)controller;
            IService<User> service = userController.getService();
            // Each user whose salt is null gets a value from Generatorl.SALT and is saved one at a
            // time.
            List<User> users = service.getQuery().isNull("salt").list();
            if (null != users) {
                for (User user : users) {
                    user.setSalt(Generatorl.SALT.fun.get());
                    service.update(user);
                }
                total = users.size();
            }
            // The second query runs after the salt updates and picks users with a null aesKey;
            // total sums both passes, so a user missing both counts twice, e.g. 3 without salt and
            // 2 without key return 5.
            users = service.getQuery().isNull("aesKey").list();
            if (null != users) {
                for (User user : users) {
                    user.setAesKey(Generatorl.AESKEY.fun.get());
                    service.update(user);
                }
                total = total + users.size();
            }
        }
        return ResponseFactory.makeSuccess(total);    
    }    

    private JSONObject getColumnJson(EvvavioColumn jc, Field field) {
        Class<?> typeClass = field.getType();
        String type = typeClass.getSimpleName();
        String label = jc.label();
        Boolean isRequired = !jc.nullable();
        // The annotation's maxWidth survives only for types not listed below; listed numeric and
        // Date types get a fixed width, and for String the larger of maxWidth and length wins,
        // e.g. maxWidth 64 with length 255 gives 255, with length 32 gives 64.
        Integer maxWidth = jc.maxWidth();
        if (typeClass == Date.class) {
            maxWidth = 19;
        }else if(typeClass == Byte.class || typeClass == byte.class){
            maxWidth = 2;
        }else if(typeClass == Short.class || typeClass == short.class){
            maxWidth = 5;
        }else if(typeClass == Integer.class || typeClass == int.class){
            maxWidth = 10;
        }else if(typeClass == Long.class || typeClass == long.class){
            maxWidth =19;
        }else if(typeClass == Float.class || typeClass == float.class){
            maxWidth = 19;
        }else if(typeClass == Double.class || typeClass == double.class){
            maxWidth = 19;
        }else if(typeClass == String.class){
            int length = jc.length();
            if (jc.length() > maxWidth) {
                maxWidth = length;
            }
        }
        JSONObject labelJson = new JSONObject();
        labelJson.put("label", label);
        labelJson.put("type", type);
        labelJson.put("isRequired", isRequired);
        labelJson.put("maxWidth", maxWidth);
        return labelJson;
    }

    private JSONObject getResultJson(EvvavioResult jc, Field field) {
        Class<?> typeClass = field.getType();
        String type = typeClass.getSimpleName();
        String label = jc.label();
        Boolean isRequired = false;
        // Result fields take no width from their annotation, so 64 is the fallback for String and
        // any unlisted type, and they are never marked required.
        Integer maxWidth = 64;
        if (typeClass == Date.class) {
            maxWidth = 19;
        }else if(typeClass == Byte.class || typeClass == byte.class){
            maxWidth = 2;
        }else if(typeClass == Short.class || typeClass == short.class){
            maxWidth = 5;
        }else if(typeClass == Integer.class || typeClass == int.class){
            maxWidth = 10;
        }else if(typeClass == Long.class || typeClass == long.class){
            maxWidth =19;
        }else if(typeClass == Float.class || typeClass == float.class){
            maxWidth = 19;
        }else if(typeClass == Double.class || typeClass == double.class){
            maxWidth = 19;
        }
        JSONObject labelJson = new JSONObject();
        labelJson.put("type", type);
        labelJson.put("label", label);
        labelJson.put("isRequired", isRequired);
        labelJson.put("maxWidth", maxWidth);
        return labelJson;
    }

    private JSONObject getJoinJson(EvvavioJoin jc, Field field) {
        Class<?> typeClass = field.getType();
        String type = typeClass.getSimpleName();
        String label = jc.label();
        Boolean isRequired = false;
        // Same width rules as the result helper: 64 unless the field type is Date or one of the
        // listed numeric types.
        Integer maxWidth = 64;
        if (typeClass == Date.class) {
            maxWidth = 19;
        }else if(typeClass == Byte.class || typeClass == byte.class){
            maxWidth = 2;
        }else if(typeClass == Short.class || typeClass == short.class){
            maxWidth = 5;
        }else if(typeClass == Integer.class || typeClass == int.class){
            maxWidth = 10;
        }else if(typeClass == Long.class || typeClass == long.class){
            maxWidth =19;
        }else if(typeClass == Float.class || typeClass == float.class){
            maxWidth = 19;
        }else if(typeClass == Double.class || typeClass == double.class){
            maxWidth = 19;
        }
        JSONObject labelJson = new JSONObject();
        labelJson.put("type", type);
        labelJson.put("label", label);
        labelJson.put("isRequired", isRequired);
        labelJson.put("maxWidth", maxWidth);
        return labelJson;
    }

    private JSONObject getAggJoinJson(EvvavioAggJoin jc, Field field) {
        Class<?> typeClass = field.getType();
        String type = typeClass.getSimpleName();
        String label = jc.label();
        Boolean isRequired = false;
        // Aggregate-join fields follow the same fixed widths and 64 fallback as the other
        // non-column helpers.
        Integer maxWidth = 64;
        if (typeClass == Date.class) {
            maxWidth = 19;
        }else if(typeClass == Byte.class || typeClass == byte.class){
            maxWidth = 2;
        }else if(typeClass == Short.class || typeClass == short.class){
            maxWidth = 5;
        }else if(typeClass == Integer.class || typeClass == int.class){
            maxWidth = 10;
        }else if(typeClass == Long.class || typeClass == long.class){
            maxWidth =19;
        }else if(typeClass == Float.class || typeClass == float.class){
            maxWidth = 19;
        }else if(typeClass == Double.class || typeClass == double.class){
            maxWidth = 19;
        }
        JSONObject labelJson = new JSONObject();
        labelJson.put("type", type);
        labelJson.put("label", label);
        labelJson.put("isRequired", isRequired);
        labelJson.put("maxWidth", maxWidth);
        return labelJson;
    }

    /**
     * 获取Orm数据映射类
     * @param module
     * @param bean
     * @return
     */
    public Class<T> getBeanClass(String module, String bean) {
        // The plain module_bean name is tried first, then one with the module doubled, e.g. module
        // "cms" and bean "user" try "cms_user" then "cms_cms_user"; null is returned when neither
        // is registered.
        String tableName = module+"_"+bean;
        Class<T> beanClass = ApplicationContextHelp.getBeanClassByTableName(tableName);
        if(null == beanClass){
            beanClass = ApplicationContextHelp.getBeanClassByTableName(module+"_"+module+"_"+bean);
        }
        return beanClass;
    }

    /**
     * 获取BaseController
     * @param tableName
     * @return
     */
    private BaseController<T> getController(String tableName) {
        // Resolution goes through the bean class, so a controller is reachable here only if its
        // bean class is registered under this exact table name.
        Class<?> beanClass = ApplicationContextHelp.getBeanClassByTableName(tableName);
        BaseController<T> controller =  ApplicationContextHelp.getBeanController(BaseController.class, beanClass);
        return controller;
    }

    public BaseController<T> getApiController(String module, String bean) {
        // Unlike getBeanClass, only the single module_bean table name is tried here.
        BaseController<T> c = getController(module, bean);
        if (null == c) {
            String path = null;
            // The current request URL, or null when there is no current request, is placed in the
            // error message naming the missing API.
            HttpServletRequest request = ApplicationContextHelp.getRequest();
            if(null != request){
                path = request.getRequestURL().toString();
            }
            throw new AppErrorException("没有API:["+path+"], 请核对后再试");
        }
        return c;
    }

    public BaseController<T> getController(String module, String bean) {
        return getController(module+"_"+bean);
    }
}
