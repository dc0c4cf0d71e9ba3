/*
 * Builds a list of condition groups for List parameters annotated with MustKeys, ShouldKeys or
 * both. Each annotation names a request parameter that holds a comma-separated list of other
 * parameter names. The value of each named parameter is turned into a WhereCondition by
 * ConditionUtil.getUrlCondition. MustKeys conditions go into an AndAndConditionGroup and
 * ShouldKeys conditions into an AndOrConditionGroup, in that order in the list.
 */
package com.evvavio.resolver;

import com.evvavio.annotation.request.MustKeys;
import com.evvavio.annotation.request.ShouldKeys;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.AndOrConditionGroup;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.sql.ConditionUtil;

import java.util.ArrayList;
import java.util.List;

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
public class MustShouldResolver extends ParamsResolver {

  /**
   * 条件判断
   */
  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    // Either annotation is enough, but the type test is an exact match on List, so a parameter
    // declared as ArrayList or another subtype is not handled here.
    boolean has = parameter.hasParameterAnnotation(MustKeys.class) || 
        parameter.hasParameterAnnotation(ShouldKeys.class);
    if (has) {
      Class<? extends Object> clazz = parameter.getParameterType();
      if (clazz == List.class) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
    // Returned even when empty, so the handler always receives a non-null list.
    List<ConditionGroup> conditionGroup = new ArrayList<ConditionGroup>();

    MustKeys mustKeys = parameter.getParameterAnnotation(MustKeys.class);
    ShouldKeys shouldKeys = parameter.getParameterAnnotation(ShouldKeys.class);

    if(null!=mustKeys) {
      String paramkeys = webRequest.getParameter(mustKeys.value());
      // When the key-list parameter is absent, no group is added. When it is present, the group is
      // added even if every key yields a null condition and the group stays empty.
      if (null != paramkeys) {
        ConditionGroup andCondition =new AndAndConditionGroup();
        // key1,key2,....
        String[] keysArray = paramkeys.split(",");
        for (String name : keysArray) {
          String value = webRequest.getParameter(name);
          WhereCondition condition = ConditionUtil.getUrlCondition(name, value);
          if (null != condition) {
            andCondition.addCondition(condition);
          }
        }
        conditionGroup.add(andCondition);
      }
    }
    if(null!=shouldKeys) {
      String paramkeys = webRequest.getParameter(shouldKeys.value());

      // Same steps as the MustKeys branch, differing only in the group type, and its group always
      // follows the MustKeys group in the list.
      if (null != paramkeys) {
        ConditionGroup andCondition =new AndOrConditionGroup();
        // key1,key2,....
        String[] keysArray = paramkeys.split(",");
        for (String name : keysArray) {
          String value = webRequest.getParameter(name);
          WhereCondition condition = ConditionUtil.getUrlCondition(name, value);
          if (null != condition) {
            andCondition.addCondition(condition);
          }
        }
        conditionGroup.add(andCondition);
      }
    }

    return conditionGroup;
  }
}
