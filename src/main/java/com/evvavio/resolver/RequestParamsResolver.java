/*
 * Turns request parameters into a list of condition groups for List parameters annotated with
 * ParamKeys. SearchBy, Frame and Period on the same parameter can add further conditions. One
 * AndAndConditionGroup collects the ParamKeys conditions and also the range conditions from Frame
 * and Period; it is placed first in the list, followed by the SearchBy group of Like conditions
 * when present. Range fields are checked against the entity metadata through getField and
 * converted to the field's type through the inherited helpers. Malformed range input raises
 * AppErrorException.
 */
package com.evvavio.resolver;

import com.evvavio.annotation.request.Frame;
import com.evvavio.annotation.request.ParamKeys;
import com.evvavio.annotation.request.Period;
import com.evvavio.annotation.request.SearchBy;
import com.evvavio.exception.AppErrorException;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.AndOrConditionGroup;
import com.evvavio.model.sql.BetweenCondition;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.GeCondition;
import com.evvavio.model.sql.LeCondition;
import com.evvavio.model.sql.LikeCondition;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.sql.ConditionUtil;

import java.lang.reflect.Field;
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
public class RequestParamsResolver extends ParamsResolver {

  /**
   * 条件判断
   */
  @Override
  public boolean supportsParameter(MethodParameter parameter) {
    boolean has = parameter.hasParameterAnnotation(ParamKeys.class);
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
    List<ConditionGroup> conditionGroup = new ArrayList<ConditionGroup>();

    ParamKeys paramKeys = parameter.getParameterAnnotation(ParamKeys.class);

    // Created before any branch because Frame and Period add to this same object after it has been
    // put in the list; the list holds a reference, so those later conditions still appear in it.
    ConditionGroup andCondition =new AndAndConditionGroup();
    if(null!=paramKeys) {
      String paramkeys = webRequest.getParameter(paramKeys.value());
      if (null != paramkeys) {

        // key1,key2,....
        String[] keysArray = paramkeys.split(",");
        for (String name : keysArray) {
          String value = webRequest.getParameter(name);
          WhereCondition condition = ConditionUtil.getUrlCondition(name, value);
          if (null != condition) {
            andCondition.addCondition(condition);
          }
        }
      }
      // Added even when the key-list parameter is absent, leaving a group at index 0 that only
      // Frame or Period can fill.
      conditionGroup.add(andCondition);
    }
    SearchBy searchBy = parameter.getParameterAnnotation(SearchBy.class);
    
    if(null!=searchBy) {
      // 搜索关键字，提供 key1,key2,key3... 模糊查询
      String searchby = webRequest.getParameter(searchBy.key());
      //关键字   key1='22' 等效 key1 like '%22%'
      String keywords = webRequest.getParameter(searchBy.value());
      if(null!=searchby&&null!=keywords) {
      // 设置一对多，搜索条件 or 处理
      // {name='callRecord' and (linkman like searchby or phone like searchby) }
      if (null != searchby && null != keywords) {
        // Each comma-separated key gets a LikeCondition with the same keywords, e.g. searchby
        // 'linkman,phone' with keywords '22' gives two conditions in one group.
        AndOrConditionGroup searchByCondition = new AndOrConditionGroup();
        String[] keys = searchby.split(",");
        for (String key : keys) {
          WhereCondition condition = new LikeCondition(key, keywords);
          condition.setFilterNull(true);
          searchByCondition.addCondition(condition);
        }
        conditionGroup.add(searchByCondition);
      }
      }
    }
    Frame frame = parameter.getParameterAnnotation(Frame.class);
    
    if(null!=frame) {
      String value = webRequest.getParameter(frame.value());
      if (null != value) {

        // 参数个数必须是 3N，每3个一组: 字段名,开始值,结束值
        // 表示字段在开始值到结束值之间，时间类型的开始值和结束值按起止时间处理

        String[] va = value.split(",");
        // Example: 'age,18,30,score,60,100' has six items, so times is 2 and two ranges are added;
        // inputs with two or five items are rejected.
        if (va.length < 3 || va.length % 3 != 0) {
          throw new AppErrorException("参数:" + frame.value() + " 不符合预期要求。");
        }
        int times = va.length / 3;
        for (int i = 0; i < times; i++) {
          int startIndex = i * 3;
          String name = va[startIndex];
          Object beginDate = null;
          Object endDate = null;
         
          // An unknown field name fails here, before getFieldValues, which needs the field to
          // exist. A bound that does not parse as the field's numeric type surfaces as
          // NumberFormatException rather than AppErrorException.
          Field field = getField(name);
          if(null==field) {
            throw new AppErrorException("错误: 不支持查询参数["+name+"],请核对后再试。");
          }
          Object[] values=getFieldValues(name, va[startIndex + 1], va[startIndex + 2]);
          beginDate = values[0];
          endDate = values[1];
          
          WhereCondition condition = new BetweenCondition(name, beginDate, endDate);
          condition.setFilterNull(true);
          andCondition.addCondition(condition);

        }
      }
    }
    
    Period period = parameter.getParameterAnnotation(Period.class);
    if(null!=period) {
      String value = webRequest.getParameter(period.value());
      if (null != value) {
        try {
          // 参数必须是3个: 开始字段,结束字段,时间值
          // 表示 开始字段 <= 时间值 且 结束字段 >= 时间值

          String[] va = value.split(",");
          if (va.length != 3 ) {
            throw new AppErrorException("参数:" + period.value() + " 不符合预期要求。");
          }
        
          String beginColumn = va[0];
          String endColumn = va[1];
          
          Field field1 = getField(beginColumn);
          Field field2 = getField(endColumn);
          if(null==field1||null==field2) {
            throw new AppErrorException("错误: 不支持查询参数["+beginColumn+"],请核对后再试。");
          }
          
          // The value is converted using the begin column's type, and the same object is compared
          // against both columns.
          Object time=getFieldValue(beginColumn,va[2]);
          WhereCondition condition1 = new LeCondition(beginColumn,time);
          condition1.setFilterNull(true);
          WhereCondition condition2 = new GeCondition(endColumn,time);
          condition2.setFilterNull(true);
          andCondition.addCondition(condition1).addCondition(condition2);

        } catch (Exception e) {
          throw new AppErrorException("参数:" + period.value() + " 不符合预期要求。");
        }
      }
    }
    return conditionGroup;
  }

}
