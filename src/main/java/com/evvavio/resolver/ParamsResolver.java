/*
 * Shared base for the request-parameter resolvers, giving them type-aware lookups on the entity
 * bound to the current request. The entity class is found by a table name built from the request's
 * module and bean names. Its column metadata then decides how raw string values are converted.
 */
package com.evvavio.resolver;

import com.evvavio.model.BaseBean;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.DateUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;

import java.lang.reflect.Field;
import java.util.Date;

import org.springframework.web.method.support.HandlerMethodArgumentResolver;

/**
 * url请求参数转换
 * 
 */

public abstract class ParamsResolver implements HandlerMethodArgumentResolver {
  /**
   * 根据字段名称获取字段属性
   * 
   * @param name 字段名称
   * @return 字段属性
   */
  protected Field getField(String name) {
    // 根据bean类获取对应数据表的 注解信息
    Field field = null;
    // The table name is humpToUnderline(module) + '_' + humpToUnderline(bean). If no entity class
    // is registered under it, null is returned, which RequestParamsResolver treats as an
    // unsupported field.
    String bean = ApplicationContextHelp.getBeanByRequest();
    String module = ApplicationContextHelp.getModule();
    Class<? extends BaseBean> beanClass = EvvavioBeanMetaUtil
        .getBeanByTableName(NameUtil.humpToUnderline(module) + "_" + NameUtil.humpToUnderline(bean));
    if (null != beanClass) {
      field = EvvavioBeanMetaUtil.getBeanColumn(beanClass, name);
    }
    return field;
  }
  
  /**
   * 根据字段名称将字符串转换为字段类型的值
   * 
   * @param fieldName 字段名称
   * @param value 字符串值
   * @return 字段值
   */
  public Object getFieldValue(String fieldName, String value) {
    // 根据bean类获取对应数据表的 注解信息
    String bean = ApplicationContextHelp.getBeanByRequest();
    String module = ApplicationContextHelp.getModule();
    Class<? extends BaseBean> beanClass = EvvavioBeanMetaUtil
        .getBeanByTableName(NameUtil.humpToUnderline(module) + "_" + NameUtil.humpToUnderline(bean));
    
    // The incoming name is converted with underlineToHump before the reflective lookup, whereas
    // getField passes the name unchanged to getBeanColumn.
    fieldName = NameUtil.underlineToHump(fieldName);
    return ReflectUtil.str2FieldValue(beanClass, fieldName, value);
  }
  
  /**
   * 获取字段对应的值
   * 
   * @param name 字段名称
   * @param value1 开始值
   * @param value2 结束值
   * @return 对应值
   */
  public Object[] getFieldValues(String name, String value1,String value2) {
    // Precondition: getField must find the field, because its type is read without a null check;
    // RequestParamsResolver checks this before calling.
    Object[] result=new Object[2];
    Field field = getField(name);
    Class<?> typeClass = field.getType();
    // Date bounds go through str2StartDate and str2EndDate respectively, and numeric bounds are
    // parsed as the field's type, e.g. an Integer field with '1' and '10' gives [1, 10]. An
    // unparsable number throws NumberFormatException.
    if (typeClass == Date.class) {
      result[0]=DateUtil.str2StartDate(value1);
      result[1]=DateUtil.str2EndDate(value2);
    }else if (typeClass == Byte.class || typeClass == byte.class) {
      result[0]=Byte.parseByte(value1);
      result[1]=Byte.parseByte(value2);
    } else if (typeClass == Short.class || typeClass == short.class) {
      result[0]=Short.parseShort(value1);
      result[1]=Short.parseShort(value2);
    } else if (typeClass == Integer.class || typeClass == int.class) {
      result[0]=Integer.parseInt(value1);
      result[1]=Integer.parseInt(value2);
    } else if (typeClass == Long.class || typeClass == long.class) {
      result[0]=Long.parseLong(value1);
      result[1]=Long.parseLong(value2);
    } else if (typeClass == Float.class || typeClass == float.class) {
      result[0]=Float.parseFloat(value1);
      result[1]=Float.parseFloat(value2);
    } else if (typeClass == Double.class || typeClass == double.class) {
      result[0]=Double.parseDouble(value1);
      result[1]=Double.parseDouble(value2);
    } else {
      // 文本等其他类型按原字符串比较
      result[0]=value1;
      result[1]=value2;
    }
    return result;
  }
}
