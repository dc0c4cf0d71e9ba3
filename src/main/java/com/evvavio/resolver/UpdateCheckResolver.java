/*
 * Builds an UpdateCheck model from request parameters for controller parameters annotated with
 * UpdateCheck and typed as that model. The annotation supplies five request parameter names. Two
 * are boolean flags, updateNull and delChildren, and three are comma-separated name lists,
 * preDelete, cascades and jsonKeys, which become sets of names converted with underlineToHump. A
 * missing or blank parameter leaves its field unset, and an unrecognised flag value aborts with
 * AppErrorException.
 */
package com.evvavio.resolver;

import com.evvavio.annotation.request.UpdateCheck;
import com.evvavio.exception.AppErrorException;
import com.evvavio.util.NameUtil;

import java.util.HashSet;
import java.util.Set;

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
public class UpdateCheckResolver extends ParamsResolver {
  /**
   * 条件判断
   */
  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    boolean has = parameter.hasParameterAnnotation(UpdateCheck.class);
    if (has) {
      Class<? extends Object> clazz = parameter.getParameterType();
      if (clazz == com.evvavio.model.sql.UpdateCheck.class) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {


    UpdateCheck annotation = parameter.getParameterAnnotation(UpdateCheck.class);


    String updateNull = webRequest.getParameter(annotation.updateNull());
    String preDelete = webRequest.getParameter(annotation.preDelete());
    String delChildren = webRequest.getParameter(annotation.delChildren());
    String cascades = webRequest.getParameter(annotation.cascades());
    String jsonKeys = webRequest.getParameter(annotation.jsonKeys());
    // Always returned, so the handler gets a model even when no option is sent.
    com.evvavio.model.sql.UpdateCheck updateCheck = new com.evvavio.model.sql.UpdateCheck();
    // Blankness is tested on the trimmed value but matching uses the raw one, so ' true' is
    // neither blank nor equal to 'true' and is rejected.
    if(null!=updateNull&&!"".equals(updateNull.trim())) {
      // Accepted values are true, 1, false and 0, compared ignoring case; e.g. 'TRUE' sets the
      // flag to true.
      if("true".equalsIgnoreCase(updateNull)||"1".equalsIgnoreCase(updateNull)) {
        updateCheck.setUpdateNull(true);
      }else if("false".equalsIgnoreCase(updateNull)||"0".equalsIgnoreCase(updateNull)) {
        updateCheck.setUpdateNull(false);
      }else{
        throw new AppErrorException("无效的updateNull值：["+updateNull+"] 请使用 true 或 false");
      }
      
    }
    
    if(null!=preDelete&&!"".equals(preDelete.trim())) {
      String[] array= preDelete.split(",");
      // A set is used, so a name repeated in the list collapses into a single entry.
      Set<String>set=new HashSet<String>();
      for(String i:array) {
        set.add(NameUtil.underlineToHump(i));
      }
      updateCheck.setPreDelete(set);
    }
    
    if(null!=delChildren&&!"".equals(delChildren.trim())) {
      // Same accepted values and blank handling as updateNull.
      if("true".equalsIgnoreCase(delChildren)||"1".equalsIgnoreCase(delChildren)) {
        updateCheck.setDelChildren(true);
      }else if("false".equalsIgnoreCase(delChildren)||"0".equalsIgnoreCase(delChildren)) {
        updateCheck.setDelChildren(false);
      }else{
        throw new AppErrorException("无效的delChildren值：["+delChildren+"] 请使用 true 或 false");
      }
      
    }
    if(null!=cascades&&!"".equals(cascades.trim())) {
      String[] array= cascades.split(",");
      Set<String>set=new HashSet<String>();
      for(String i:array) {
        set.add(NameUtil.underlineToHump(i));
      }
      updateCheck.setCascades(set);
    }
    
    if(null!=jsonKeys&&!"".equals(jsonKeys.trim())) {
      // Built the same way as preDelete and cascades; an empty segment such as the middle of
      // 'a,,b' is passed to underlineToHump like any other name.
      String[] array= jsonKeys.split(",");
      Set<String>set=new HashSet<String>();
      for(String i:array) {
        set.add(NameUtil.underlineToHump(i));
      }
      updateCheck.setJsonKeys(set);
    }

    
    return updateCheck;
  }
}
