/*
 * Serves stored report queries over HTTP. The request path is resolved to a QueryApi record,
 * request parameters are bound to the parameters that record declares, and its SQL runs through
 * MybatisSqlService. Optional before and after callback classes named in the record are loaded by
 * reflection; they may replace the parameter map or the result. For list queries that ask for a
 * total, the same SQL is wrapped in a COUNT query. The download endpoint reuses query and writes
 * the rows to an Excel file, with column titles taken from QueryResultLabel records linked to the
 * api id. getApiUri and getParams read the current request from RequestContextHolder, so they work
 * only on a request-handling thread.
 */
package com.evvavio.controller;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.annotation.path.PathHandler;
import com.evvavio.cms.model.QueryApi;
import com.evvavio.cms.model.QueryParam;
import com.evvavio.cms.model.QueryResultLabel;
import com.evvavio.exception.AppErrorException;
import com.evvavio.feign.service.JoyaFeignService;
import com.evvavio.model.web.Response;
import com.evvavio.model.web.ResponseFactory;
import com.evvavio.poi.excel.model.ExcelTitle;
import com.evvavio.poi.excel.util.EvvavioPoiUtil;
import com.evvavio.service.mybatis.MybatisSqlService;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.ReflectUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Controller
@CrossOrigin
@PathHandler(false)
public class ReportApiController {
	/**
	 * Finds QueryApi records by uri, module and version.
	 */
	@Autowired
	private JoyaFeignService<QueryApi> queryApiService;
	/**
	 * Finds the column labels for a QueryApi by its id.
	 */
	@Autowired
	private JoyaFeignService<QueryResultLabel> queryResultLabelService;
	
	/**
	 * Runs stored SQL text with a map of named parameter values.
	 */
	@Autowired
	private MybatisSqlService sqlService;
	
	/**
	 * Steps run in a fixed order: resolve the api, bind parameters, run the before-callback, run
	 * the query, run the after-callback, then count if needed. The callbacks therefore see bound
	 * values and raw query results.
	 */
	@ResponseBody
	@GetMapping(value="/{project}/{version}/{module}/report/api/{*restPath}")
	public Response<?> query(
			@PathVariable String project,
			@PathVariable String version,
			@PathVariable String module,
			@PathVariable String restPath,
			@RequestParam(required=false) String urlPrefix,
			@RequestParam(required=false) String urlSuffix){
		// Throws AppErrorException when no record matches. The project segment shapes the matched
		// path but is not part of the lookup filter.
		QueryApi api=getApi(project,version,module,urlPrefix,urlSuffix);
		//Api设置值
		String apiName=api.getUri();
		List<QueryParam> params=api.getParams();
		Boolean isMultipleResults=api.getIsMultipleResults();
		Boolean isReturnTotal=api.getIsReturnTotal();
		String sql=api.getSql();
		//返回参数初始化
		Object data=null;
		Integer total=null;
		Integer page=null;
		Integer pager=null;
		
		Map<String,Object> paramsValueMap = getParams(apiName, params);
		//应用前置回调
		paramsValueMap=execBeforeCall(api,paramsValueMap);
		//查询
		if(isMultipleResults) {
			data=this.sqlService.selectList(sql,paramsValueMap,api.getResultTypeClass());
		}else {
			data=this.sqlService.selectOne(sql,paramsValueMap,api.getResultTypeClass());
		}
		//应用后置回调
		data=execAfterCall(api,paramsValueMap,data);
		
		// A total is computed only for list queries, so page, pager and total stay null for
		// single-row queries.
		if(isMultipleResults && isReturnTotal) {
			//查总总数
			page = getPage(paramsValueMap);
			pager = getPager(paramsValueMap);
			// The requested page and pager are saved first. They are then overwritten because the
			// count query reuses this map, so it runs with page 0 and pager 1000000 instead of the
			// requested window.
			paramsValueMap.put("page", 0);
			paramsValueMap.put("pager", 1000000);
			// For example, sql "SELECT a FROM t" becomes "SELECT COUNT(*) FROM (SELECT a FROM t)
			// totalTable".
			String totalSql="SELECT COUNT(*) FROM ("+sql+") totalTable";
			total = this.sqlService.selectOne(totalSql, paramsValueMap, Integer.class);
		}
		Response<?> response = ResponseFactory.makeSuccess(data,page, pager, total);
		// The api id travels in the response so that download can look up the column labels
		// without a second api lookup.
		response.setItem("id", api.getId());
		return response;
	}

	/**
	 * Reuses query and converts its result to a list of JSON rows for the Excel writer.
	 */
	@GetMapping(
			value = "/{project}/{version}/{module}/report/api/download/{*restPath}",
			produces="application/octet-stream")
	public void download(HttpServletRequest request,HttpServletResponse response,
			@PathVariable String project,
			@PathVariable String version,
			@PathVariable String module,
			@PathVariable String restPath,
			@RequestParam(defaultValue="数据.xls",required = false) String fileName) throws IOException {
		// Passing "download" as urlPrefix strips ".../report/api/download" from the request URI.
		// For example, /p/v1/m/report/api/download/orders resolves to "/orders", the same api the
		// plain endpoint serves.
		Response<?> queryResponse = this.query(project, version, module, restPath,"download",null);
		String queryApiId = queryResponse.getItemValue("id");
		Object result = queryResponse.getResult();
		// The titles are null when the api has no labels.
		List<ExcelTitle> titles=getTitles(queryApiId);
		List<JSONObject> data=null;
		String sheetName="sheel1";
		// A single-row result is wrapped in a one-element list so the Excel writer always receives
		// rows; no row gives an empty sheet.
		if(null != result && ReflectUtil.isExtendsClass(result.getClass(), List.class)) {
			data=((List<?>)result).stream().map(temp->{
				return JsonUtil.toJSON(temp);
			}).collect(Collectors.toList());
		}else {
			JSONObject json = JsonUtil.toJSON(result);
			data=new ArrayList<JSONObject>();
			if(null != json) {
				data.add(json);
			}
		}
		EvvavioPoiUtil.downloadExcel(request, response, fileName, sheetName, titles, data);
	}
	
	/**
	 * Turns each label into an ExcelTitle, with resultLabel as the header name and resultColumn as
	 * the JSON key read from each row.
	 */
	private List<ExcelTitle> getTitles(String queryApiId){
		List<QueryResultLabel> labels = queryResultLabelService.getQuery().eq("queryApiId", queryApiId).list();
		List<ExcelTitle> titles=null;
		// Returns null rather than an empty list when no labels exist.
		if(null!=labels && labels.size()>0) {
			titles = labels.stream().map(
					temp->{
						ExcelTitle obj=new ExcelTitle();
						obj.setName(temp.getResultLabel());
						obj.setCode(temp.getResultColumn());
						return obj;
					}).collect(Collectors.toList());
		}
		return titles;
	}
	
	/**
	 * 获取当前的QueryApi
	 * @param project
	 * @param version
	 * @param module
	 * @param urlPrefix
	 * @param urlSuffix
	 * @return
	 */
	private QueryApi getApi(
			String project,
			String version,
			String module,
			String urlPrefix,
			String urlSuffix
			) {
		// The api is matched on the derived uri together with the module and version path
		// segments.
		String apiName= this.getApiUri(project,version,module,urlPrefix,urlSuffix);
		QueryApi api=this.queryApiService.getQuery()
				.eq("uri",apiName)
				.eq("module",module)
				.eq("version",version)
				.one();
		if(null==api) {
			throw new AppErrorException("Api:"+apiName+" 不存在，请核对后再试。");
		}
		return api;
	}
	
	/**
	 * 从url中获取API的值
	 * @param project
	 * @param version
	 * @param module
	 * @param urlPrefix
	 * @param urlSuffix
	 * @return
	 */
	private String getApiUri(
			String project,
			String version,
			String module,
			String urlPrefix,
			String urlSuffix
			) {
		// For project p, version 1, module m and urlPrefix x, the prefix is "/p/1/m/report/api/x".
		// A blank urlPrefix is ignored.
		String pathPrefix="/"+project+"/"+version+"/"+module+"/report/api";
		if(null!=urlPrefix && urlPrefix.trim().length()>0) {
			pathPrefix+=("/"+urlPrefix);
		}
		HttpServletRequest request=((ServletRequestAttributes)(RequestContextHolder.getRequestAttributes())).getRequest();
		String uri = request.getRequestURI();
		// replace removes every occurrence of the prefix, not only a leading one. For example,
		// "/p/1/m/report/api/x/list.json" becomes "/list.json".
		String apiUri = uri.replace(pathPrefix, "");
		// The suffix is cut only when the uri ends with it, so with urlSuffix ".json" the example
		// above becomes "/list". An empty suffix leaves the uri unchanged.
		if(null!=urlSuffix && apiUri.endsWith(urlSuffix)) {
			apiUri=apiUri.substring(0,apiUri.lastIndexOf(urlSuffix));
		}
		return apiUri;
	}
	
	/**
	 * Only an Integer value is returned; a value of any other type in the map yields null.
	 */
	private Integer getPage(Map<String, Object> paramsValueMap) {
		if(null!=paramsValueMap) {
			Object page = paramsValueMap.get("page");
			if(null!=page && page instanceof Integer) {
				return (Integer) page;
			}
		}
		return null;
	}
	/**
	 * Follows the same rule as getPage, applied to the "pager" key.
	 */
	private Integer getPager(Map<String, Object> paramsValueMap) {
		if(null!=paramsValueMap) {
			Object pager = paramsValueMap.get("pager");
			if(null!=paramsValueMap && null!=pager && pager instanceof Integer) {
				return (Integer) pager;
			}
		}
		return null;
	}
	
	/**
	 * 从当前请求转换参数值
	 * @param apiName
	 * @param params
	 * @return
	 */
	private static Map<String,Object> getParams(String apiName,List<QueryParam> params){
		//从当前请求转换参数值
		HttpServletRequest request=((ServletRequestAttributes)(RequestContextHolder.getRequestAttributes())).getRequest();
		// When the api declares no parameters, the map stays empty and undeclared request
		// parameters are never passed to the SQL.
		Map<String,Object> map=new HashMap<>();
		if(null!=params && params.size()>0) {
			for(QueryParam param:params) {
				String name=param.getName();
				String type=param.getType();
				Boolean isRequired=param.getIsRequired();
				String defaultValue=param.getDefaultValue();
				
				// getParameterValues keeps every value of a repeated parameter; strValue2type
				// decides how they are converted for the declared type.
				String[] values = request.getParameterValues(name);
				// A missing parameter fails if it is required. An optional missing parameter also
				// fails when it has no default. Otherwise the default is used as a one-element
				// value array.
				if(null==values && isRequired) {
					throw new RuntimeException("Api:"+apiName+" 缺少必要参数:"+name+"请核对后再试。");
				}
				if(null==values && !isRequired && null==defaultValue) {
					throw new RuntimeException("Api:"+apiName+" 缺少参数:"+name+"默认值，请核对后再试。");
				}
				if(null==values && !isRequired && null!=defaultValue) {
					values=new String[] {defaultValue};
				}
				map.put(name, QueryParam.strValue2type(values,type));
			}
		}
		return map;
	}
	
	/**
	 * 应用前置回调
	 * @param api
	 * @param params 本次请求的参数值
	 * @return 返回参数处理结果（可能会进行改造）
	 */
	private static Map<String,Object> execBeforeCall(QueryApi api,Map<String,Object> params){
		//获取前置回调配置
		String beforeCall = api.getBeforeCall();
		// The callback class is loaded by its fully qualified name and instantiated with its
		// no-argument constructor on every call. Its public callback(Map) method must return the
		// map that replaces the bound parameters.
		String apiName = api.getUri();
		//应用前置回调
		if(null!=beforeCall && !"".equals(beforeCall.trim())) {
			Class<?> clazz=null;
			Method method=null;
			Object obj=null;
			try {
				// A missing class or a failing constructor is reported as a RuntimeException
				// naming the api uri.
				clazz = Class.forName(beforeCall);
				obj=clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new RuntimeException(apiName+" 配置的回调处理类未找到,请确认上传项目可访问的java路径下。");
			}
			if(obj!=null) {
				try {
					method=clazz.getMethod("callback", Map.class);
				} catch (NoSuchMethodException | SecurityException e) {
					throw new RuntimeException(apiName+" 配置的回调处理类未找到callback方法");
				}
			}
			if(null!=method) {
				try {
					// Any error inside the callback is rethrown with a generic message.
					params=(Map<String,Object>)method.invoke(obj,params);
				} catch (Exception e) {
					throw new RuntimeException(apiName+" 配置的回调处理类callback方法内部有错误");
				}
			}
		}
		return params;
	}
	/**
	 * 应用处理回调
	 * @param api
	 * @param params
	 * @param data 系统返回的数据
	 * @return 返回程序处理后的数据
	 */
	private static Object execAfterCall(QueryApi api,Map<String,Object> params,Object data) {
		//应用后置回调
		Object result=data;
		// The callback overload is chosen from the runtime type of data: ArrayList, Integer,
		// String or HashMap. The second argument is always declared as HashMap, and getMethod
		// requires that exact public signature.
		String callback = api.getAfterCall();
		if(callback!=null && !"".equals(callback.trim())) {
			Class<?> clazz=null;
			Method method=null;
			Object obj=null;
			try {
				clazz = Class.forName(callback);
				obj=clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new RuntimeException(api.getName()+" 配置的回调处理类未找到,请确认上传项目可访问的java路径下。");
			}
			// Each type check can match at most one of these types, so at most one lookup sets
			// method.
			if(data instanceof ArrayList<?>) {
				try {
					method=clazz.getMethod("callback", ArrayList.class,HashMap.class);
				} catch (NoSuchMethodException | SecurityException e) {
					throw new RuntimeException(api.getName()+" 配置的回调处理类未找到callback方法");
				}
			}
			if(data instanceof Integer) {
				try {
					method=clazz.getMethod("callback", Integer.class,HashMap.class);
				} catch (NoSuchMethodException | SecurityException e) {
					throw new RuntimeException(api.getName()+" 配置的回调处理类未找到callback方法");
				}
			}
			if(data instanceof String) {
				try {
					method=clazz.getMethod("callback", String.class,HashMap.class);
				} catch (NoSuchMethodException | SecurityException e) {
					throw new RuntimeException(api.getName()+" 配置的回调处理类未找到callback方法");
				}
			}
			if(data instanceof HashMap) {
				try {
					method=clazz.getMethod("callback", HashMap.class,HashMap.class);
				} catch (NoSuchMethodException | SecurityException e) {
					throw new RuntimeException(api.getName()+" 配置的回调处理类未找到callback方法");
				}
			}
			// When data is null or of any other type, no method is chosen and the unmodified query
			// result is returned.
			if(null!=obj && null!=method) {
				try {
					// The callback's return value replaces the result, including a null return.
					result=method.invoke(obj,data,params);
				} catch (IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					throw new RuntimeException(api.getName()+" 配置的回调处理类callback方法内部有错误");
				}
			}
		}
		return result;
	}

}
