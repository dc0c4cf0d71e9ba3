/*
 * Connects Spring's ApplicationContext to static lookups used across the program.
 * setApplicationContext stores the context and runs init. init scans the application package for
 * @EvvavioTable bean classes and pairs each one with its mapper, service and controller beans by
 * generic type, filling static maps that the getXxxByBeanClass and table-name methods read later.
 * init also starts a background thread that later overwrites @Autowired JoyaFeignService fields
 * with clients built by FeignFactory. The other helpers read configuration properties, the current
 * HTTP request, the tenant code and tokens, and most of them need the context to be set first.
 */
package com.evvavio.util;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.cms.model.User;
import com.evvavio.controller.BaseController;
import com.evvavio.feign.service.JoyaFeignService;
import com.evvavio.feign.util.FeignFactory;
import com.evvavio.interfaces.IService;
import com.evvavio.mapper.IBaseMapper;
import com.evvavio.model.BaseBean;
import com.evvavio.service.TokenUserService;
import com.evvavio.service.UserCacheService;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class ApplicationContextHelp {



    /**
     * Fetched from the context the first time getSystemToken runs, then reused.
     */
    private static UserCacheService userCacheService;

    /**
     * Filled only by initMapper during init, keyed by the entity class the mapper's interface
     * declares as its generic type.
     */
    private static final Map<Class<?>, IBaseMapper<?>> mapperMap = new HashMap<>();
    /**
     * Keyed by the runtime class name of the mapper object, which for a JDK dynamic proxy is the
     * generated proxy class name rather than the mapper interface name.
     */
    private static final Map<String, Object> classNameMapperMap = new HashMap<>();
    private static final Map<Class<?>, IService<?>> serviceMap = new HashMap<>();
    private static final Map<Class<?>, BaseController<?>> controllerMap = new HashMap<>();
    private static final Map<String, Class<? extends BaseBean>> tableNameBeanMap = new HashMap<>();
    /**
     * Reverse of tableNameBeanMap, rebuilt from it after the package scan finishes.
     */
    private static final Map<Class<? extends BaseBean>, String> beanTableNameMap = new HashMap<>();
    /**
     * setBeanClass stores String keys from toString() here, so a lookup has to use that same
     * string.
     */
    private static final Map<Object, Class<?>> proxyBeanMap = new HashMap<>();


    private static ApplicationContext applicationContext = null;
    /**
     * Read only inside init, so it takes effect only if it is assigned before
     * setApplicationContext is called.
     */
    public static Class<?> defaultBaseClass =null;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }


    /**
     * 获取当前用户IP
     * @return
     */
    public static String getClientIp() {
        // getRequest returns null when the current thread is not handling an HTTP request.
        return IpUtil.getIpAddr(getRequest());
    }


    /**
     * 获取系统的token
     * @return
     */
    public static String getSystemToken() {
        String userId = "-1";
        String token = null;
        if (null == userCacheService) {
            userCacheService = applicationContext.getBean(UserCacheService.class);
        }
        if (null != userCacheService) {
            JSONObject user = userCacheService.getUser(userId);
            if (null != user) {
                token = user.getString("token");
            }
        }
        //获取系统用户的token


        TokenUserService service =applicationContext.getBean(TokenUserService.class);
        // The system username joins project, version and module with underscores, so project
        // "shop", version "v1" and module "/api" give "shop_v1_/api", with nickname
        // "shop_v1_/api_系统用户".
        String project = getProject();
        String username = project +"_"+getVersion()+"_"+getModule();
        String nickname = username+"_系统用户";
        token = service.getSystemToken(project,userId,username,nickname);


        return token;
    }


    public static String getUserToken(String userId) {
        return getUserToken(userId,false);
    }

    /**
     * ignoreCache is passed straight to TokenUserService, and the project comes from getProject,
     * so a "*" project setting needs a live request.
     */
    public static String getUserToken(String userId,Boolean ignoreCache) {


        TokenUserService service =applicationContext.getBean(TokenUserService.class);
        String project = getProject();
        return service.getUserToken(project,userId,ignoreCache);
    }


    /**
     * 获取配置参数
     *
     * @param key
     * @return
     */
    public static String getProperty(String key) {
        String result = null;
        // Returns null when the context has not been set yet or the key is not defined.
        if (null != applicationContext) {
            Environment env = applicationContext.getEnvironment();
            if (null != env) {
                result = env.getProperty(key);
            }
        }
        return result;
    }

    /**
     * 获取当前租户编码,取不到时为 -1
     * @return
     */
    public static String getTenantCode() {

        // The thread-local "tenantCode" value wins, the thread-local User's tenant code is used
        // next, and "-1" is the fallback.
        String tenantCode = ThreadLocalUserUtil.getCode("tenantCode");

        if (null == tenantCode) {
            User user = ThreadLocalUserUtil.getUser(User.class);
            if (null != user) {
                tenantCode = user.getTenantCode();
            }
            if (null == tenantCode) {
                tenantCode = "-1";
            }
        }
        return tenantCode;
    }


    public static String getProject() {
        String project = getProperty("project");
        // A "*" setting makes the first URI segment the project: "/shop/api/users" splits into "",
        // "shop", "api", "users", so the result is "shop". This path needs a current request.
        if ("*".equals(project)) {
            HttpServletRequest request = getRequest();
            project = request.getRequestURI().split("/")[1];
        }
        return project;
    }

    public static String getModule() {
        String module = getProperty("module");
        // With "*", the module is the servlet context path, which keeps its leading slash, for
        // example "/api".
        if ("*".equals(module)) {
            HttpServletRequest request = getRequest();
            module = request.getContextPath();
        }
        return module;
    }

    public static String getVersion() {
        return getProperty("version");
    }

    public static String getAppGatewatHttp() {
        return getProperty("app_gatewat_http");
    }


    public static String getBodyString(ServletRequest request) {
        StringBuilder sb = new StringBuilder();
        // Consumes the request body stream, so later readers of the same request get no data.
        // Lines are joined without separators, which drops every line break.
        try (InputStream inputStream = request.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


    public static void setApplicationContext(ApplicationContext applicationContext) {
        // The field has to be assigned before init runs, because init and the thread it starts
        // read applicationContext directly.
        ApplicationContextHelp.applicationContext = applicationContext;
        init();
    }


    public static HttpServletRequest getRequest() {
        HttpServletRequest request = null;
        try {
            // Outside a request, requireNonNull throws, and a non-servlet attribute type throws
            // ClassCastException. Both are caught here, so the method returns null instead.
            request = ((ServletRequestAttributes) Objects.requireNonNull(RequestContextHolder.getRequestAttributes())).getRequest();
        } catch (Exception e) {
            //ignore
        }
        return request;
    }


    public static String getProjectByRequest() {
        String uri = getRequest().getRequestURI();
        // Takes the text between the first and second slash: "/shop/api/users" gives "shop". The
        // URI must contain a second slash, otherwise indexOf returns -1 and substring throws.
        String project = uri.substring(1, uri.indexOf("/", 1));
        return project;
    }

    public static String getModuleByRequest() {
        String uri = getRequest().getRequestURI();
        // Index 3 is the third path segment because of the empty leading element:
        // "/shop/v1/order/users" gives "order".
        String module = uri.split("/")[3];
        return module;
    }

    public static String getBeanByRequest() {
        String uri = getRequest().getRequestURI();
        String module = getModule();
        String[] urlArray = uri.split("/");
        String bean = "";
        // At least five split elements means at least four path segments. The fourth segment is
        // taken as the bean name, and an empty string is returned otherwise.
        if (urlArray.length > 4) {
            bean = uri.split("/")[4];
            String key = module + "_" + bean;
            Class<? extends BaseBean> beanClass = ApplicationContextHelp.tableNameBeanMap.get(key);
            // Tries the singular form by removing one trailing character: for module "order" and
            // URI segment "items", the key "order_items" is tried first and then "order_item".
            if (null == beanClass && key.endsWith("s")) {
                //尝试把s去掉
                bean = bean.substring(0, bean.length() - 1);
                key = module + "_" + bean;
                beanClass = ApplicationContextHelp.tableNameBeanMap.get(key);
                if (null == beanClass) {
                    System.err.println("未找到对应的模块对象" + key);
                }
            }
        }
        // The returned name is the stripped one even when the second lookup also fails, so callers
        // cannot tell a match from a miss.
        return bean;
    }
    public static <TT> TT getSpringBean(Class<TT> clazz) {
        // Throws NullPointerException if setApplicationContext has not run yet.
        return getApplicationContext().getBean(clazz);
    }
    private static void init() {


        String runBasePackage = null;
        try {

            // The scan root is the package of defaultBaseClass when one is set. Otherwise it is
            // the package of the class in the outermost stack frame. When that package is Spring
            // Boot's launcher package, the frame ninth from the bottom is used instead.
            if(null!=defaultBaseClass){
                runBasePackage = defaultBaseClass.getPackage().getName();
            }else{
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                StackTraceElement last =stackTrace[stackTrace.length-1];
                runBasePackage = Class.forName(last.getClassName()).getPackage().getName();
                if("org.springframework.boot.loader".equals(runBasePackage)){
                    last =stackTrace[stackTrace.length-9];
                    runBasePackage = Class.forName(last.getClassName()).getPackage().getName();
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Class<?> baseMapperClass = IBaseMapper.class;
        Class<?> baseServiceClass = IService.class;
        Class<?> baseControllerClass = BaseController.class;

        // Bean names are read once here and reused for every scanned class, so the lookup cost is
        // paid one time.
        String[] mapperNames = applicationContext.getBeanNamesForType(baseMapperClass);
        String[] serviceNames = applicationContext.getBeanNamesForType(baseServiceClass);
        String[] controllerNames = applicationContext.getBeanNamesForType(baseControllerClass);
        final String scanPackage = runBasePackage;
        System.err.println("------项目初始化扫描-------->" + scanPackage);


        new PackageScanner() {
            @Override
            public void dealClass(Class beanClass) {
                String beanPackage = beanClass.getPackage().getName();
                // Uses a substring test rather than a prefix test, so any package that contains
                // the scan package name anywhere is accepted.
                if (beanPackage.indexOf(scanPackage) != -1) {
                    String tableName = null;
                    EvvavioTable evvavioTable = (EvvavioTable) ReflectUtil.getClassAnnotation(beanClass, EvvavioTable.class);
                    if (null != evvavioTable) {
                        tableName = evvavioTable.name();
                    }
                    if (null != tableName) {
                        // Only classes with a @EvvavioTable name are registered. The key is the
                        // annotation name as written, and getBeanByRequest looks it up as
                        // module_bean.
                        tableNameBeanMap.put(tableName, beanClass);
                        // The three lookups run independently. A class missing any of them still
                        // stays in tableNameBeanMap, and only a console message is printed.
                        initMapper(mapperNames, baseMapperClass, beanClass);
                        initService(serviceNames, baseServiceClass, beanClass);
                        initController(controllerNames, baseControllerClass, beanClass);
                        EvvavioBeanMetaUtil.addTableBean(tableName,beanClass);
                    }
                }
            }
        }.packageScanner(runBasePackage);

        // If two table names point to the same class, whichever comes later in HashMap iteration
        // order becomes the class's table name.
        for (String tableName : tableNameBeanMap.keySet()) {
            Class<? extends BaseBean> beanClass = tableNameBeanMap.get(tableName);
            beanTableNameMap.put(beanClass, tableName);
            System.err.println(" Table :" + tableName);
            System.err.println(" Bean :" + beanClass);
            System.err.println(" Mapper :" + mapperMap.get(beanClass));
            System.err.println(" Service :" + serviceMap.get(beanClass));
            System.err.println(" Controller :" + controllerMap.get(beanClass));
            System.err.println(" --------------------------------------------------------------------------------");
        }

        //为带 @Autowired 的 JoyaFeignService 字段赋值
        new Thread(new Runnable() {

            // Shared by the whole runnable but reset for each field, so each field gets its own
            // five polls.
            Integer times = 0;

            @Override
            public void run() {

                try {
                    // Waits three seconds before reading beans. If interrupted, it prints the
                    // trace and continues with the scan.
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // Beans are merged by bean name, so a bean that has more than one of these
                // annotations is processed only once.
                Map<String, Object> all = new HashMap<>();

                Map<String, Object> controllers = applicationContext.getBeansWithAnnotation(RestController.class);
                if (null != controllers && controllers.size() > 0) {
                    all.putAll(controllers);
                }
                Map<String, Object> controllers2 = applicationContext.getBeansWithAnnotation(Controller.class);
                if (null != controllers2 && controllers2.size() > 0) {
                    all.putAll(controllers2);
                }
                Map<String, Object> services = applicationContext.getBeansWithAnnotation(Service.class);
                if (null != services && services.size() > 0) {
                    all.putAll(services);
                }
                System.err.println("----------------- JoyaFeignService 注解赋值-------------------start");
                for (String name : all.keySet()) {
                    Object service = all.get(name);
                    Class<?> serviceClass = service.getClass();
                    List<Field> fields = ReflectUtil.getFieldByAnnotation(serviceClass, Autowired.class);
                    for (Field f : fields) {
                        // Matches the exact field type only. A field declared without a type
                        // argument fails the ParameterizedType check and is left unchanged.
                        if (f.getType() == JoyaFeignService.class) {
                            Type genericType = f.getGenericType();
                            if (null != genericType && genericType instanceof ParameterizedType) {
                                ParameterizedType pt = (ParameterizedType) genericType;
                                // The first type argument of the field, for example the T in
                                // JoyaFeignService<T>, decides which client FeignFactory builds.
                                Class<?> actualTypeArgument = (Class) pt.getActualTypeArguments()[0];
                                Object feignService = FeignFactory.make(actualTypeArgument);
                                try {
                                    f.setAccessible(true);
                                    Object originalValue = f.get(service);
                                    times = 0;// 每个字段都可轮询 5 次
                                    System.err.println("对象:" + service);
                                    System.err.println("字段:" + f.getName());
                                    // Polls once per second while the field is still null. After
                                    // five null reads, about five seconds, it logs and stops
                                    // waiting.
                                    while (null == originalValue) {
                                        times++;
                                        Thread.sleep(1000);
                                        System.err.print(".");
                                        originalValue = f.get(service);

                                        if (times == 5) {
                                            times = 0;
                                            System.err.println("没有找到对象值" + service);
                                            break;
                                        }
                                    }

                                    // The field is overwritten with the new client whether or not
                                    // the original value ever appeared.
                                    f.set(service, feignService);
                                    System.err.println("原值:" + originalValue);
                                    System.err.println("新值:" + feignService);
                                    System.err.println("----------------------");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                System.err.println("----------------- JoyaFeignService 注解赋值-------------------end");
            }
        }).start();


        // Runs right away on the calling thread, without waiting for the background thread above.
        EvvavioBeanMetaUtil.init();
    }


    private static void initMapper(String[] mapperNames, Class<?> baseMapperClass, Class<?> beanClass) {
        Object result = null;
        if (null != mapperNames) {
            for (String name : mapperNames) {
                try {
                    Object mapper = getApplicationContext().getBean(name);
                    // Only JDK dynamic proxies are considered. Other mapper beans never match.
                    if (Proxy.isProxyClass(mapper.getClass())) {
                        InvocationHandler invocationHandler = Proxy.getInvocationHandler(mapper);
                        // Reads the handler's private mapperInterface field by reflection.
                        // Handlers without that field throw, and the empty catch skips them.
                        Field mapperInterfaceField = invocationHandler.getClass().getDeclaredField("mapperInterface");
                        mapperInterfaceField.setAccessible(true);
                        Class<?> mapperInterface = (Class<?>) mapperInterfaceField.get(invocationHandler);
                        //取到接口的第一个泛型
                        Class<?> interfaceBeanClass = ReflectUtil.getInterfaceActualTypeClass(mapperInterface, 0, 0);
                        // Compares classes by identity and stops at the first match in bean-name
                        // order.
                        if (interfaceBeanClass == beanClass) {
                            result = mapper;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        if (null != result) {
            // The key is the runtime class name of the matched object, which is the name getMapper
            // expects.
            classNameMapperMap.put(result.getClass().getName(), result);
            mapperMap.put(beanClass, (IBaseMapper<?>) result);
            setBeanClass(result, beanClass);
        } else {
            System.err.println("初始化mapper:[" + beanClass + "] 发生错误");
        }
    }


    private static void initService(String[] serviceNames, Class<?> baseServiceClass, Class<?> beanClass) {
        Object result = null;
        if (null != serviceNames) {
            for (String name : serviceNames) {
                try {
                    Object service = getApplicationContext().getBean(name);
                    // Matches when the type argument that ReflectUtil reports at index 0 for the
                    // service's class is the same class object. Beans that make ReflectUtil throw
                    // are skipped.
                    Class<?> parentBeanClass = ReflectUtil.getActualTypeClass(service.getClass(), 0);
                    if (parentBeanClass == beanClass) {
                        result = service;
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }
        if (null != result) {
            serviceMap.put(beanClass, (IService<?>) result);
            setBeanClass(result, beanClass);
        } else {
            System.err.println("初始化service:[" + beanClass + "]发生错误");
        }
    }

    private static void initController(String[] controllerNames, Class<?> baseControllerClass, Class<?> beanClass) {
        Object result = null;
        if (null != controllerNames) {
            for (String name : controllerNames) {
                try {
                    Object controller = getApplicationContext().getBean(name);
                    // Uses the same matching rule as initService, applied to controller beans.
                    Class<?> parentBeanClass = ReflectUtil.getActualTypeClass(controller.getClass(), 0);
                    if (parentBeanClass == beanClass) {
                        result = controller;
                        break;
                    }
                } catch (Exception e) {
                }
            }
        }

        if (null != result) {
            controllerMap.put(beanClass, (BaseController<?>) result);
            setBeanClass(result, beanClass);
        } else {
            System.err.println("初始化controller:[" + beanClass + "]发生错误");
        }
    }

    private static void setBeanClass(Object proxy, Class<?> beanClass) {
        // Stores toString() rather than the object itself, so two objects with the same string
        // form share one entry.
        proxyBeanMap.put(proxy.toString(), beanClass);
    }


    public static <T extends BaseBean> Class<T> getBeanClassByTableName(String tableName) {
        // The name is converted by NameUtil.humpToUnderline before the lookup, so the stored
        // @EvvavioTable name must equal the converted form.
        tableName = NameUtil.humpToUnderline(tableName);
        Class<T> result = null;
        Object clazz = tableNameBeanMap.get(tableName);
        // A missing entry returns null after a console message, instead of throwing.
        if (null == clazz) {
            System.err.println(" 未成功获取到有@Table(name=\"" + tableName + "\") 的对象");
        } else {
            result = (Class<T>) clazz;
        }
        return result;
    }


    public static String getTableNameByBeanClass(Class<? extends BaseBean> beanClass) {
        return beanTableNameMap.get(beanClass);
    }


    public static <T extends BaseBean> IBaseMapper<T> getMapperByBeanClass(Class<T> beanClass) {
        IBaseMapper<?> mapper = mapperMap.get(beanClass);
        // Throws when init found no mapper for the class, including when the class was never
        // scanned.
        if (null == mapper) {
            throw new RuntimeException(" 未成功获取到 Mapper 对象,请检查" + beanClass + " 是否添加 @EvvavioTable 注解");
        }
        return (IBaseMapper<T>) mapper;
    }


    public static <T extends BaseBean> IService<T> getServiceByBeanClass(Class<T> beanClass) {
        IService<?> service = serviceMap.get(beanClass);
        if (null == service) {
            throw new RuntimeException(" 未成功获取到 Service 对象,请检查" + beanClass + " 是否添加 @EvvavioTable 注解");
        }
        return (IService<T>) service;
    }

    public static <T extends BaseBean> BaseController<T> getControllerByBeanClass(Class<T> beanClass) {
        BaseController<?> controller = controllerMap.get(beanClass);
        if (null == controller) {
            throw new RuntimeException(" 未成功获取到 Controller 对象,请检查" + beanClass + " 是否添加 @EvvavioTable 注解");
        }
        return (BaseController<T>) controller;
    }


    public static Object getMapper(String className) {
        // Expects the runtime class name of the mapper object, not the mapper interface name.
        Object result = classNameMapperMap.get(className);
        if (null == result) {
            throw new RuntimeException(" 未成功获取到 Mapper 对象,请检查" + className + " 是否添加 @Table 注解");
        }
        return result;
    }

    public static <T> T getBeanController(Class<T> baseControllerClass,Class<?> beanClass) {
        // Returns null when nothing is registered, unlike getControllerByBeanClass, which throws.
        Object result =  controllerMap.get(beanClass);
        if (null != result) {
            return (T)result;
        }
        return null;
    }


}
