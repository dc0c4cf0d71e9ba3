/*
 * Holds lazily resolved per-instance state that BaseController builds on: the bean class read from
 * the subclass's generic argument, the IService found through ApplicationContextHelp for that
 * class, and a default dictionary field mapping. getService() depends on getBeanClass(), and
 * chechUpdateField validates annotated fields before an update.
 */
package com.evvavio.controller;

import com.evvavio.enums.Check;
import com.evvavio.interfaces.IService;
import com.evvavio.model.BaseBean;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.CheckUtil;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.TreeNodeUtil;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;
import com.evvavio.util.sql.annotation.EvvavioColumn;

import java.util.HashMap;
import java.util.Map;

public abstract class Controller<T extends BaseBean> {

    /**
     * tree结果数据
     * @return
     */
    protected TreeNodeUtil.ITreeNode getTreeNode(){ return null;}
    
    /**
     * 字典键值字段映射
     */
    private Map<String, String> dictKeyValue;

    /**
     * 字典键值字段映射
     * @return
     */
    protected Map<String, String> getDictKeyValue(){
        // Built on first call as key to "id" and value to "name"; the same map instance is
        // returned afterwards, so changes a caller makes to it persist.
        if(null == dictKeyValue){
            dictKeyValue = new HashMap<>();
            dictKeyValue.put("key", "id");
            dictKeyValue.put("value", "name");
        }
        return dictKeyValue;
    }    
 
    /**
     * 获取Service管理对象
     * @param beanClass
     * @return
     */
    protected<I extends BaseBean>IService<I> getService(Class<I> beanClass) {
        return ApplicationContextHelp.getServiceByBeanClass(beanClass);
    }

    /**
     * 获取Service管理对象
     * @return
     */
    private IService<T> _service;
    protected IService<T> getService() {
        // The service is looked up once and cached; while the lookup returns null it is retried on
        // each call.
        if(null == _service){
            Class<T> beanClass = getBeanClass();
            _service = getService(beanClass);
        }
        return _service;
    }
    
    /**
     * 获取当前数据对象 OjClass
     * @return
     */
    private Class<T> _beanClass;
    protected Class<T> getBeanClass(){
        if(null == _beanClass){
            // The type argument at index 0 of the runtime class is requested; a null answer is not
            // cached, so resolution repeats on later calls.
            Class<?> beanClass = ReflectUtil.getActualTypeClass(getClass(), 0);
            if(null != beanClass){
                _beanClass = (Class<T>)beanClass;
            }
        }
        return _beanClass;
    }
    
    /**
     * 检查更新字段的合法性
     * 
     * @param t
     */
    protected void chechUpdateField(T t){
        Map<String, EvvavioColumn> columns = EvvavioBeanMetaUtil.getBeanCheckColumns(t.getClass());
        if(null != columns && columns.size()>0){
            for(String fieldName:columns.keySet()){
                EvvavioColumn jcolumn = columns.get(fieldName);
                Object value = JsonUtil.getValue(t, fieldName);
                Check[] check = jcolumn.check();
                String[] express = jcolumn.express();
                String[] checkMessage = jcolumn.msg();
                Boolean nullable = true; 
                // Each check on a column runs with the express and msg entries at the same index,
                // and nullable is passed as true for every one of them.
                for(int i=0; i<check.length;i++){
                    CheckUtil.checkAddField(fieldName, value, check[i], nullable, express[i], checkMessage[i]);
                }
            }
        }
    }

    //Common
    protected String getProject(){
        return ApplicationContextHelp.getProject();
    }
    protected String getModule(){
        return ApplicationContextHelp.getModule();
    }
    protected String getVersion(){
        return ApplicationContextHelp.getVersion();
    }
    protected String getAppGatewatHttp(){
        return ApplicationContextHelp.getAppGatewatHttp();
    }
}
