/*
 * Fills a QueryFilter model from request parameters for controller parameters that carry the
 * QueryFilter annotation and are typed as the QueryFilter model. The annotation gives the names of
 * six request parameters. Each one that is present is split on commas into the matching model
 * field, and an absent one leaves that field unset. A filter object is always returned, even when
 * none of the parameters is present.
 */
package com.evvavio.resolver;

import com.evvavio.annotation.request.QueryFilter;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * url请求参数转换
 * 
 */
@Configuration
public class QueryFilterParamsResolver extends ParamsResolver {
  /**
   * 条件判断
   */
  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    boolean has = parameter.hasParameterAnnotation(QueryFilter.class);
    if (has) {
      Class<? extends Object> clazz = parameter.getParameterType();
      // The annotation and the model share the simple name QueryFilter, so the model is referred
      // to by its fully qualified name here and below.
      if (clazz == com.evvavio.model.sql.QueryFilter.class) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {


    QueryFilter annotation = parameter.getParameterAnnotation(QueryFilter.class);

    /** 排序 ,key1,key2,key3 多个时 逗号分隔*/
    String sortby=webRequest.getParameter(annotation.sortby());
    /** 需要过滤的字段 ,key1,key2,key3 多个时 逗号分隔*/
    String filters=webRequest.getParameter(annotation.filters());
    /** 别名 aliasKeys='key1,key2,key3' 设置别名的字段名称，每个字段的别名取同名参数的值*/
    String aliasKeys=webRequest.getParameter(annotation.aliasKeys());
    /** 需懒加载的字段 ,key1,key2,key3 多个时 逗号分隔*/
    String lazys=webRequest.getParameter(annotation.lazys());
    /** 不需拼接可查询条件字段*/
    String ignores=webRequest.getParameter(annotation.ignores());
    /** 固定拼接可查询条件字段*/
    String fixeds=webRequest.getParameter(annotation.fixeds());

    com.evvavio.model.sql.QueryFilter filter=new com.evvavio.model.sql.QueryFilter();
    // String.split keeps empty entries between commas, so 'a,,b' yields three elements with an
    // empty middle one; only trailing empty entries are dropped.
    if (null!=filters) {
      filter.setFilters(filters.split(","));
    }

    if (null!=lazys) {
      filter.setLazys(lazys.split(","));
    }
    
    // For 'aliasKeys=name,phone' the map holds name -> value of parameter 'name' and phone ->
    // value of parameter 'phone'; a key with no matching parameter maps to null.
    if (null!=aliasKeys) {
      Map<String, String> aliasMap=new HashMap<String, String> ();
      for (String key : aliasKeys.split(",")) {
        aliasMap.put(key, webRequest.getParameter(key));
      }
      filter.setAliasMap(aliasMap);
    }
    
    if (null!=sortby) {
      filter.setSortby(sortby.split(","));
    }
    
    if (null!=ignores) {
      filter.setIgnores(ignores.split(","));
    }
    
    if (null!=fixeds) {
      filter.setFixeds(fixeds.split(","));
    }
    
    return filter;
  }
}
