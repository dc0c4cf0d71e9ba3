/*
 * Request-log record on table log_app_log, holding request identity (module, bean, url, method,
 * client), bodies, timing, outcome and the acting user.
 */
package com.evvavio.log.model;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 请求日志（远程日志服务），由 LogAspect 填写、CommAppLogService 发送
 */
@Getter
@Setter
@EvvavioTable(name = "log_app_log", comment = "请求日志")
public class AppLog extends BaseBean {

    private String module;

    private String bean;

    /** 操作类型，如 查询、添加 */
    private String type;

    private String content;

    private String clientIp;

    private String clientOs;

    private String deviceType;

    private String deviceVersion;

    private String url;

    private String method;

    private String params;

    private String requestBody;

    private String responseBody;

    private Date inTime;

    private Date outTime;

    /** 耗时（毫秒） */
    private Long took;

    /**
     * These are Boolean wrappers, so the success and admin flags can also be left unset as null.
     */
    private Boolean isSuccess;

    private Boolean isAdmin;

    /**
     * The user id and the username are stored side by side as plain strings.
     */
    private String userId;

    private String username;
}
