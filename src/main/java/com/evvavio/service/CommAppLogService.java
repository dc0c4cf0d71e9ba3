/*
 * Sends application log records to a remote service on a background thread pool, so the caller
 * does not wait for the call. addLog captures the caller's "token" code in a
 * TransmittableThreadLocal, and the worker restores it before doing anything else. For a log whose
 * content marks a user login, the worker first parses the login response body and copies the user,
 * department and admin flags onto the record, replacing the thread's token with the one from that
 * response. Failures in parsing or sending are logged inside the task and do not reach the caller.
 */
package com.evvavio.service;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.TransmittableThreadLocal;
import com.alibaba.ttl.threadpool.TtlExecutors;
import com.evvavio.feign.service.JoyaFeignService;
import com.evvavio.log.model.AppLog;
import com.evvavio.util.ThreadLocalUserUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 公共添加日志服务类
 */
@Service
public class CommAppLogService {

    private static final Logger log = LoggerFactory.getLogger(CommAppLogService.class);

    @Autowired
    private JoyaFeignService<AppLog> feignService;

    /**
     * Core size is the processor count and the maximum is twice that: with 4 processors there are
     * 4 threads, growing toward 8 only once 100 tasks are queued, and extra threads idle for 120
     * ms are dropped. With the default rejection policy, a submit while all threads are busy and
     * the queue is full throws RejectedExecutionException in the caller of addLog. The TTL wrapper
     * captures TransmittableThreadLocal values at submit time and restores them in the worker.
     */
    ExecutorService executorService = TtlExecutors.getTtlExecutorService(new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors()*2,
            120L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(100)));

    /**
     * One instance serves all calls; each calling thread holds its own value, and the TTL wrapper
     * hands each task the value its submitter set just before submitting.
     */
    TransmittableThreadLocal<String> context = new TransmittableThreadLocal<>();

    /**
     * 添加日志信息
     */
    public void addLog(AppLog applog){
        context.set(ThreadLocalUserUtil.getCode("token"));
        executorService.submit(() -> {
            // ThreadLocalUserUtil is bound to the current thread, so the captured token must be
            // copied into the pool thread here for anything later in this task that reads it.
            ThreadLocalUserUtil.setCode("token",context.get());
            String name = "用户登录";
            String content = applog.getContent();
            
            // Only a log whose content equals this login label exactly goes through response
            // parsing; every other log is sent unchanged.
            if(name.equals(content)){
                 //用户登录日志 截取数据处理数据
                try{
                    // The body must parse to a JSON object; an array or scalar skips enrichment,
                    // and malformed text throws into the catch below.
                    Object response = JSONObject.parse(applog.getResponseBody());
                    if(response instanceof JSONObject){
                        JSONObject responseJson = (JSONObject)response;
                        Integer code = responseJson.getInteger("code");
                        // A missing "code" unboxes from null and throws, as does a missing
                        // "result" object; both land in the catch, and the log is still sent, only
                        // without user data.
                        if(0 == code){
                            //登录成功后处理用户数据
                            JSONObject user = responseJson.getJSONObject("result");
                            String deptId = user.getString("deptId");
                            String deptName = user.getString("deptName");
                            String userId = user.getString("id");
                            String userName = user.getString("nickname");
                            String token = user.getString("token");

                            //将token 放入线程上下文中 添加日志时要获取
                            ThreadLocalUserUtil.setCode("token",token);
                            // The logged-in user is recorded both as the actor and as the data
                            // owner, with the department taken from the same response.
                            applog.setUserId(userId);
                            applog.setUsername(userName);
                            applog.setDataOwnerDeptId(deptId);
                            applog.setDataOwnerDeptName(deptName);
                            applog.setDataOwnerUserId(userId);
                            applog.setDataOwnerUserName(userName);

                            Boolean isAdmin = user.getBoolean("isAdmin");
                            Boolean isSuperAdmin = user.getBoolean("isSuperAdmin");
                            // Either flag being true marks the record as admin; a missing flag
                            // counts as false, and this code never sets the admin flag to false.
                            if((null != isAdmin && isAdmin) || (null != isSuperAdmin && isSuperAdmin)){//管理员或超级管理员
                                applog.setIsAdmin(true);
                            }
                        }
                    }
                }catch(Exception e){
                    log.error(e.getMessage(),e);
                }
            }


            try{
                // Runs whether or not the login branch succeeded; a failure here is only logged,
                // so that record is lost.
                feignService.add(applog);
            }catch(Exception e){
                log.error("添加日志失败 "+e.getMessage(),e);
            }
        });
    }
}
