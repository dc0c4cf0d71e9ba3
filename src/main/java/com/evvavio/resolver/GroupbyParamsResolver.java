/*
 * Turns group-by request parameters into a GroupByCondition for controller parameters that carry
 * the GroupBy annotation and are typed GroupByCondition. The annotation supplies the names of the
 * request parameters to read, and their comma-separated values give grouping keys, aggregate
 * functions, having keys and sort keys. resolveArgument first normalises the functions with
 * fixedAggfuns. It then builds a map from each grouping key to its aggregate expression, and
 * fixedSortbys uses that map to rewrite sort keys into the matching expressions. Nothing is built
 * unless both grouping keys and functions are present.
 */
package com.evvavio.resolver;

import com.evvavio.annotation.request.GroupBy;
import com.evvavio.model.sql.GroupByCondition;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.sql.ConditionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
public class GroupbyParamsResolver extends ParamsResolver {
  
  

    /**
     * 条件判断
     */
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // The type test is an exact == match, so only a parameter declared exactly as
        // GroupByCondition is accepted.
        boolean has = parameter.hasParameterAnnotation(GroupBy.class);
        if (has) {
            Class<? extends Object> clazz = parameter.getParameterType();
            if (clazz == GroupByCondition.class) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        // Stays null, and null is returned, when either the grouping-key parameter or the function
        // parameter is missing from the request.
        GroupByCondition groupByCondition = null;

        GroupBy annotation = parameter.getParameterAnnotation(GroupBy.class);
        String groupbyKeys = webRequest.getParameter(annotation.groupbyKeys());
        /** sum,min,avg... */
        String aggfuns = webRequest.getParameter(annotation.aggfuns());
        String havingKeys = webRequest.getParameter(annotation.havings());
        String sortbys = webRequest.getParameter(annotation.sortby());

        if (null != groupbyKeys && null != aggfuns) {
            groupByCondition = new GroupByCondition();
            // Maps each grouping key to its aggregate expression; only fixedSortbys reads it.
            Map<String, String> gmap = new HashMap<String, String>();
            String[] groupby = groupbyKeys.split(",");
            // Functions are paired with keys by position, e.g. keys 'a,b' and functions
            // 'sum,count(c)' give ['sum(a)','count(c)'].
            String[] aggfun = fixedAggfuns(groupby, aggfuns.split(","));
            
            for (int i = 0; i < groupby.length; i++) {
                String g = groupby[i];
                // Keys beyond the number of functions get no map entry, and functions beyond the
                // number of keys are not mapped here.
                if (aggfun.length >= i && aggfun.length > i) {
                    String f = aggfun[i];
                    // fixedAggfuns has already wrapped bare names, so for key 'amount' the entry
                    // 'sum(amount)' contains the key and is recorded, while 'count(c)' paired with
                    // key 'a' is skipped.
                    if (f.indexOf("(") == -1 && f.indexOf(")") == -1) {
                        gmap.put(g, f + "(" + g + ")");
                    } else {
                        // 函数表达式中包含分组字段时才记录
                        if (f.indexOf(g) != -1) {
                            gmap.put(g, f);
                        }
                    }

                }
            }

            groupByCondition.setGroupby(groupby);
            groupByCondition.setAggfun(aggfun);

            // Each having key names another request parameter whose value goes to
            // ConditionUtil.getUrlCondition; keys that yield null are dropped, and setHavings is
            // skipped when none remain.
            if (null != havingKeys) {
                List<WhereCondition> havings = new ArrayList<WhereCondition>();
                for (String name : havingKeys.split(",")) {
                    String value = webRequest.getParameter(name);
                    // 根据参数名和值生成 condition 对象
                    WhereCondition condition = ConditionUtil.getUrlCondition(name, value);
                    if (null != condition) {
                        havings.add(condition);
                    }
                }
                if (havings.size() > 0) {
                    groupByCondition.setHavings(havings);
                }
            }
            
            if (null != sortbys) {
                // Runs after gmap is complete, so a sort key can refer to any grouped key.
                groupByCondition.setSortby(fixedSortbys(sortbys, gmap));
            }
        }

        return groupByCondition;
    }
    /**
     * 为没有括号的聚合函数补充分组字段，如 sum 变为 sum(字段)
     * @param groupby
     * @param aggfun
     * @return
     */
    private String[] fixedAggfuns(String[] groupby, String[] aggfun){
        // The output keeps aggfun's length and order, and an entry already containing '(' or ')'
        // is kept verbatim. Example: keys [a,b] and functions [sum,max,min] give
        // [sum(a),max(b),min(a)].
        List<String> list=new ArrayList<String>();
        for (int i = 0; i < aggfun.length; i++) {
          String f = aggfun[i];
          if (f.indexOf("(") == -1 && f.indexOf(")") == -1) {
            // 多出的聚合函数同查询一样落在第一个分组字段上
            String g=i < groupby.length ? groupby[i] : groupby[0];
            list.add(f + "(" + g + ")");
          }else {
            list.add(f);
          }
        }
        return list.toArray(new String[0]);
    }
    
    /**
     * 将排序字段替换为对应的聚合函数表达式
     * @param sortbys
     * @param gmap
     * @return
     */
    private String[] fixedSortbys(String sortbys, Map<String, String> gmap){
      // A sort key like 'amount_desc' splits at its last underscore into 'amount' and '_desc';
      // with gmap amount -> sum(amount) it becomes 'sum(amount)_desc'. A key with no underscore is
      // looked up whole and gets no suffix.
      String[] sortby=sortbys.split(",");
      List<String> sl= new ArrayList<String>();
      for (int i = 0; i < sortby.length; i++) {
        String s = sortby[i];
        // Entries that already hold parentheses pass through unchanged.
        if (s.indexOf("(") == -1 && s.indexOf(")") == -1) {
          // The last underscore always splits the key, so an unsuffixed key that itself contains
          // an underscore is looked up by its prefix only.
          int index=s.lastIndexOf("_");
          String f=s;
          if (-1 != index) {
            f=s.substring(0, index);
          }
          String sort=-1 != index ? s.substring(index) : "";
          String agg=gmap.get(f);
          // 没有对应的聚合函数时保留原样，由查询报告分组字段不存在
          String news=null == agg ? s : agg+sort;
          sl.add(news);
        }else {
          sl.add(s);
        }
      }
      return sl.toArray(new String[0]);
    }
}
