/*
 * Records an AppLog entry around each method that carries the Log annotation, but only when the
 * app_log_enable property is true. execAndAddLog builds the entry from the current HTTP request
 * and from the module and bean that ApplicationContextHelp resolves. It then runs the target
 * method, fills in result, timing and user fields, and passes the entry to CommAppLogService.
 * setLogCallBefore must run before proceed because it sets inTime, which setLogCallAfter subtracts
 * to get took. beanCommentMap is shared by all requests and caches the table comments used in the
 * log text.
 */
package com.evvavio.aspect;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.annotation.log.Log;
import com.evvavio.cms.model.User;
import com.evvavio.controller.ApiController;
import com.evvavio.controller.BaseController;
import com.evvavio.log.model.AppLog;
import com.evvavio.service.CommAppLogService;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.IpUtil;
import com.evvavio.util.StringTemplateUtil;
import com.evvavio.util.ThreadLocalUserUtil;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;
import com.evvavio.util.sql.annotation.EvvavioTable;

import eu.bitwalker.useragentutils.Browser;
import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(1)
public class LogAspect {

  /**
   * Defaults to false, so without the property every annotated call just proceeds and nothing is
   * recorded.
   */
  @Value("${app_log_enable:false}")
  private boolean appLogEnable;
  @Autowired
  private CommAppLogService logService;

  /**
   * The pointcut binds the matched annotation to the parameter named log, so that parameter name
   * must stay the same.
   */
  @Around("@annotation(log)")
  public Object around(ProceedingJoinPoint joinPoint, Log log) throws Throwable {
    return this.checkLog(joinPoint, log);
  }

  private Object checkLog(ProceedingJoinPoint point, Log log) throws Throwable {
    // Recording is skipped when targetClassHasLog finds a Log annotation on a same-named method of
    // the controller's target class; the call then proceeds unlogged here.
    if (this.appLogEnable && !this.targetClassHasLog(point)) {
      return this.execAndAddLog(point, log);
    }
    return point.proceed();
  }

  /**
   * 处理日志
   */
  private Object execAndAddLog(ProceedingJoinPoint point, Log log) throws Throwable {
    // Stays null when proceed throws, so a failed call is logged with a null response body.
    Object pointResult = null;
    HttpServletRequest request = ApplicationContextHelp.getRequest();
    String module = ApplicationContextHelp.getModule();
    String bean = ApplicationContextHelp.getBeanByRequest();
    Boolean isSuccess = true;

    AppLog applog = this.setLogCallBefore(module, bean, request, log);
    try {
      pointResult = point.proceed();
    } catch (Exception e) {
      isSuccess = false;
      throw e;
    } finally {
      // Runs on success and on failure alike, so every call that reached proceed produces one log
      // entry.
      applog = this.setLogCallAfter(applog, isSuccess, pointResult);
      // An exception thrown by addLog here would replace the target's return value or its original
      // exception.
      logService.addLog(applog);
    }
    return pointResult;
  }

  /**
   * Caches table comments keyed by module and bean joined with an underscore; only found comments
   * are stored, so an unknown table is looked up again on every call.
   */
  private Map<String, String> beanCommentMap = new ConcurrentHashMap<>();

  /**
   * Example: module cms and bean user give the key cms_user; if no EvvavioTable is registered
   * under that name, a blank comment is returned and nothing is cached.
   */
  private String getBeanComment(String module, String bean) {
    String tableName = module + "_" + bean;
    String beanComment = beanCommentMap.get(tableName);
    if (null == beanComment) {
      EvvavioTable table = EvvavioBeanMetaUtil.getEvvavioTable(tableName);
      if (null != table) {
        beanComment = table.comment();
        beanCommentMap.put(tableName, beanComment);
      } else {
        beanComment = "";
      }
    }
    return beanComment;
  }

  /**
   * 设置调用前的属性
   */
  private AppLog setLogCallBefore(String module, String bean, HttpServletRequest request, Log log) {
    AppLog applog = new AppLog();

    // 获取请求头中的userAgent
    String ua = request.getHeader("User-Agent");
    UserAgent userAgent = null;
    // 获取浏览器信息
    Browser browser = null;
    // 获取系统信息
    OperatingSystem os = null;

    String content = null;
    String method = null;
    String type = null;

    String clientIp = null;
    String clientOs = null;
    String deviceType = null;
    String deviceVersion = null;
    String url = null;
    String params = null;
    String requestBody = null;
    Date inTime = null;

    // Each value below is read in its own try block, so one failed lookup, such as a missing
    // User-Agent header, leaves only that field null while the rest are still filled.
    try {
      userAgent = UserAgent.parseUserAgentString(ua);
    } catch (Exception e) {
    }

    // 浏览器类型
    try {
      browser = null != userAgent ? userAgent.getBrowser() : null;
    } catch (Exception e) {
    }
    // 系统类型
    try {
      os = null != userAgent ? userAgent.getOperatingSystem() : null;
    } catch (Exception e) {
    }
    // 设置日志 value
    try {
      content = log.value();
      // The template is filled only when the text contains a dollar sign, with the variable bean
      // set to the table comment from getBeanComment.
      if (null != content && content.indexOf("$") != -1) {
        String name = "bean";
        String value = this.getBeanComment(module, bean);
        content = StringTemplateUtil.getString(content, name, value);
      }
    } catch (Exception e) {
    }

    try {
      method = request.getMethod().toUpperCase();
    } catch (Exception e) {
    }

    try {
      // An empty type in the annotation falls back to getType, so a GET request without an
      // explicit type gets the query label.
      type = "".equals(log.type()) ? this.getType(method) : log.type();
    } catch (Exception e) {
    }

    try {
      clientIp = IpUtil.getIpAddr(request);
    } catch (Exception e) {
    }
    try {
      clientOs = null != os ? os.getName() : null;
    } catch (Exception e) {
    }
    try {
      deviceType = null != browser ? browser.getName() : null;
    } catch (Exception e) {
    }
    try {
      // Any failure while reading the version, including a null result from getVersion(ua), is
      // caught and leaves deviceVersion null.
      deviceVersion = null != browser ? browser.getVersion(ua).getVersion() : null;
    } catch (Exception e) {
    }
    try {
      url = request.getRequestURL().toString();
    } catch (Exception e) {
    }
    try {
      // getParameterMap maps each name to a String array, so every parameter appears as a JSON
      // array; for example, ?id=3 becomes {"id":["3"]}.
      params = JSONObject.toJSONString(request.getParameterMap());
    } catch (Exception e) {
    }
    try {
      requestBody = ApplicationContextHelp.getBodyString(request);
    } catch (Exception e) {
    }
    try {
      inTime = new Date();
    } catch (Exception e) {
    }

    applog.setModule(module);
    applog.setBean(bean);
    applog.setType(type);
    applog.setContent(content);
    applog.setClientIp(clientIp);
    applog.setClientOs(clientOs);
    applog.setDeviceType(deviceType);
    applog.setDeviceVersion(deviceVersion);
    applog.setUrl(url);
    applog.setMethod(method);
    applog.setParams(params);
    // requestBody is already a String, so toJSONString stores it as a quoted JSON string with its
    // inner quotes escaped, not as a nested object.
    String body = null != requestBody ? JSONObject.toJSONString(requestBody) : null;
    applog.setRequestBody(body);
    applog.setInTime(inTime);
    return applog;
  }

  /**
   * 日志写入前的属性设置
   */
  private AppLog setLogCallAfter(AppLog applog, Boolean isSuccess, Object responseBody) {
    Date outTime = null;
    Long took = null;
    String userId = null;
    String username = null;
    Boolean isAdmin = false;
    String body = null;
    try {
      outTime = new Date();
    } catch (Exception e) {

    }
    try {
      // Milliseconds between inTime and outTime; for example, 1000 and 1250 give 250. If inTime is
      // missing, the exception is caught and took stays null.
      took = outTime.getTime() - applog.getInTime().getTime();
    } catch (Exception e) {

    }

    try {
      body = null != responseBody ? JSONObject.toJSONString(responseBody) : null;
    } catch (Exception e) {

    }

    try {
      // Reads the user bound to the current thread; with no user, userId and username stay null
      // and isAdmin stays false.
      User user = ThreadLocalUserUtil.getUser(User.class);
      if (null != user) {
        userId = user.getId();
        username = user.getNickname();
        // Either flag makes isAdmin true; each Boolean is null-checked before unboxing, so a
        // missing flag counts as false.
        if ((null != user.getIsSuperAdmin() && user.getIsSuperAdmin())
            || (null != user.getIsAdmin() && user.getIsAdmin())) {
          isAdmin = true;
        }

        // 创建人信息--登陆用户同时主数据持有人
        applog.setCreateBy(user.getId());
        applog.setCreateByName(user.getNickname());
        applog.setDataOwnerUserId(user.getId());
        applog.setDataOwnerUserName(user.getNickname());
        applog.setDataOwnerDeptId(user.getDeptId());
        applog.setDataOwnerDeptName(user.getDeptName());
      }
    } catch (Exception e) {

    }

    applog.setIsSuccess(isSuccess);
    applog.setResponseBody(body);
    applog.setOutTime(outTime);
    applog.setTook(took);
    applog.setUserId(userId);
    applog.setUsername(username);
    applog.setIsAdmin(isAdmin);
    return applog;
  }

  /**
   * Returns only the simple name, so overloaded methods are not told apart.
   */
  private String getMethodName(ProceedingJoinPoint pjp)
      throws NoSuchMethodException, SecurityException {
    Signature sig = pjp.getSignature();
    if (!(sig instanceof MethodSignature)) {
      throw new IllegalArgumentException("该注解只能用于方法");
    }
    return sig.getName();
  }

  /**
   * Maps POST, GET, PUT and DELETE to the add, query, update and delete labels; any other method,
   * such as PATCH, or a null one gets no label.
   */
  private String getType(String method) {
    String type = "";
    if ("POST".equals(method)) {
      type = "添加";
    } else if ("GET".equals(method)) {
      type = "查询";
    } else if ("PUT".equals(method)) {
      type = "更新";
    } else if ("DELETE".equals(method)) {
      type = "删除";
    }
    return type;
  }

  /**
   * 子类的目标方法上是否已有LOG注解
   */
  private boolean targetClassHasLog(ProceedingJoinPoint point) {
    Boolean targetClassHasLog = false;
    String module = ApplicationContextHelp.getModule();
    String bean = ApplicationContextHelp.getBeanByRequest();

    // Only targets that extend ApiController are checked; for them, the BaseController resolved
    // for the request's module and bean is asked for its target class, whose public methods are
    // scanned.
    Object target = point.getTarget();
    // 针对ApiController 的子类
    if (target instanceof ApiController) {
      ApiController apiController = (ApiController) target;
      BaseController<?> controller = apiController.getController(module, bean);
      if (null != controller) {
        try {
          // getMethod throws NoSuchMethodException when the controller has no public
          // getTargetClass; like any reflection failure here, it is caught, the result stays
          // false, and the call is logged.
          Method m1 = controller.getClass().getMethod("getTargetClass");
          if (null != m1) {
            Class targetClass = (Class) m1.invoke(controller);
            String currentMethodName = this.getMethodName(point);
            Method[] methods = targetClass.getMethods();
            for (Method m : methods) {
              // Matching is by name only, so an overload carrying Log also counts.
              if (currentMethodName.equals(m.getName())) {
                Log clog = m.getAnnotation(Log.class);
                if (null != clog) {
                  targetClassHasLog = true;
                  break;
                }
              }
            }
          }
        } catch (Exception e) {

        }
      }
    }
    return targetClassHasLog;
  }
}
