/*
 * Supplies the current user to any controller parameter annotated with CurrentUser, whatever its
 * declared type. The user comes from the TokenUserService bean and is converted with fastjson into
 * the parameter's declared type. The annotation's mustLogged flag decides whether a missing user
 * is an error or yields null.
 */
package com.evvavio.resolver;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.annotation.auth.CurrentUser;
import com.evvavio.exception.AppErrorException;
import com.evvavio.exception.ExceptionMessage;
import com.evvavio.model.IUser;
import com.evvavio.service.TokenUserService;
import com.evvavio.util.ApplicationContextHelp;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

@Configuration
public class LoggedUserResolver implements HandlerMethodArgumentResolver {
  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    return parameter.hasParameterAnnotation(CurrentUser.class);
  }

  @Override
  public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
    Object result=null;
    // The service is fetched from the application context on every resolution through
    // ApplicationContextHelp.
    TokenUserService userService=ApplicationContextHelp.getSpringBean(TokenUserService.class);
    IUser user=userService.getUser();
    /**需要获取当前登陆用户对象*/
    //currentUser 注解
    CurrentUser lu = parameter.getParameterAnnotation(CurrentUser.class);
    //获取参数类型
    Class<? extends Object> clazz=parameter.getParameterType();
    
    if(lu.mustLogged()&&null==user){
      //抛出异常
      throw new AppErrorException(ExceptionMessage.unlogin);
    }
    // When login is not required, an absent user resolves the parameter to null without attempting
    // any conversion.
    if(null==user){
      return result;
    }
      
    try{
      // The JSON form of the user must map onto the parameter type; a conversion failure is
      // reported with that class name so the unsupported type can be identified.
      result=JSONObject.toJavaObject(user.getJsonUser(), clazz);
    }catch(JSONException e){
      throw new AppErrorException("不支持使用此对象接收用户信息:["+clazz.getName()+"]");
    }
    return result;
  }
}
