/*
 * Turns exceptions that escape controllers into Response bodies, with one handler per exception
 * type, and every handler logs the exception before replying. The codes follow one scheme: -1 for
 * errors and -2 for AppWarningException and AppInfoException. All handlers except the
 * unsupported-method one force HTTP 200, so callers must read the response code to detect failure.
 * Several handlers search the text from ExceptionMessage.getStackTrace for driver or framework
 * phrases to pick a more specific message, and fall back to a generic message when none match.
 */
package com.evvavio.advice;

import com.evvavio.exception.AppErrorException;
import com.evvavio.exception.AppInfoException;
import com.evvavio.exception.AppWarningException;
import com.evvavio.exception.ExceptionMessage;
import com.evvavio.exception.ExceptionMessageUtil;
import com.evvavio.model.web.Response;
import com.evvavio.model.web.ResponseFactory;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Objects;

import org.mybatis.spring.MyBatisSystemException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

@RestControllerAdvice
public class GlobalExceptionHandler {

	/**
	 * Built from getClass(), so a subclass logs under its own name.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * 异常处理-参数错误
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler({IllegalArgumentException.class })
	public Response<String> handleIllegalArgumentException(IllegalArgumentException e) {
		LOG.error(e.getMessage(),e);
		// The raw exception message goes back as the result, so the caller can see which argument
		// was rejected.
		return new Response<String>(-1, "错误:请求参数错误",e.getMessage());
	}

	/**
	 * 异常处理-不支持请求方式
	 * 
	 * @param e
	 * @return
	 */
	@ExceptionHandler(value = HttpRequestMethodNotSupportedException.class)
	@ResponseStatus(code = HttpStatus.METHOD_NOT_ALLOWED)
	public Response<String> handleHttpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException e) {
		LOG.error(e.getMessage(),e);
		// This handler keeps a real 405 status as well as code -1.
		return new Response<String>(-1, "警告:不支持该请求方式",e.getMessage());
	}

	/**
	 * 数据库地址无法连接
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(MyBatisSystemException.class)
	public Response<String> handleMyBatisSystemException(MyBatisSystemException e) {
		String message = e.getMessage();
		String resultMessage = "错误:请稍后再试或联系管理员";
		// A driver message about the last packet sent to the server indicates a lost or timed-out
		// connection. In that case the reply says the database is unreachable instead of using the
		// generic text.
		if (message.indexOf("The last packet sent successfully to the server was") != -1) {
			resultMessage = "错误:无法连接到数据库或连接超时，请稍后再试";
		}
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getSimpleName());
		LOG.error(e.getMessage(), e);
		return new Response<String>(-1, resultMessage, e.getMessage());
	}

	/**
	 * 应用错误异常
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(AppErrorException.class)
	public Response<Object> handleAppErrorException(AppErrorException e) {
		String message = e.getMessage();
		Object result = e.getResult();
		LOG.error(e.getMessage(), e);
		// The thrower controls both the text, shown after the error label, and the result payload
		// the client receives.
		return new Response<Object>(-1, "错误:" + message, result);
	}

	/**
	 * 应用警告异常
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(AppWarningException.class)
	public Response<Object> handleAppWarningException(AppWarningException e) {
		// The reply text comes from getMessages(), while the log records getMessage().
		String messages = e.getMessages();
		Object result = e.getResult();
		LOG.error(e.getMessage(), e);
		// Code -2 lets clients tell warnings apart from errors.
		return new Response<Object>(-2, "警告:" + messages, result);
	}

	/**
	 * 应用提示信息
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(AppInfoException.class)
	public Response<Object> handleAppInfoException(AppInfoException e) {
		String messages = e.getMessages();
		Object result = e.getResult();
		LOG.error(e.getMessage(), e);
		// Info shares code -2 with warnings; only the prefix differs, and it is still logged at
		// error level.
		return new Response<Object>(-2, "信息:" + messages, result);
	}

	/**
	 * 错误的sql语句
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(BadSqlGrammarException.class)
	public Response<String> handleBadSqlGrammarException(BadSqlGrammarException e) {
		String javaMessage = ExceptionMessage.getStackTrace(e);
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getName());
		LOG.error(e.getMessage(), e);
		// An unknown column in an ORDER BY is checked before one in the select list, and each
		// check needs both phrases. For example, trace text containing "Unknown column 'x' in
		// 'order clause'" yields the sort-field message naming the column found by
		// ExceptionMessageUtil.getSqlUnknownOrder.
		if (javaMessage.indexOf("Unknown column") != -1 && javaMessage.indexOf("order clause") != -1) {
			String column = ExceptionMessageUtil.getSqlUnknownOrder(e);
			// These specific replies carry no result; only the column name appears, inside the
			// text.
			return new Response<String>(-1, "错误:无效的排序字段[" + column + "],请核对后再试");
		}
		if (javaMessage.indexOf("Unknown column") != -1 && javaMessage.indexOf("field list") != -1) {
			String column = ExceptionMessageUtil.getSqlUnknownColumn(e);
			return new Response<String>(-1, "错误:无效的查询字段[" + column + "],请核对后再试");
		}
		if (javaMessage.indexOf("Unknown table") != -1) {
			return new Response<String>(-1, "错误:无效的表名称,请核对后再试");
		}
		// When no phrase matches, the generic reply still carries the raw exception message.
		return new Response<String>(-1, "错误:数据查询发生错", e.getMessage());
	}

	/**
	 * 唯一键冲突
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(SQLIntegrityConstraintViolationException.class)
	public Response<String> handleSQLIntegrityConstraintViolationException(SQLIntegrityConstraintViolationException e) {
		String javaMessage = ExceptionMessage.getStackTrace(e);
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getName());
		LOG.error(e.getMessage(), e);
		// Any constraint violation whose trace mentions a foreign key gets the foreign-key
		// message; all other violations get the generic insert failure.
		if (javaMessage.indexOf("foreign key") != -1) {
			return new Response<String>(-1, "错误:数据添加失败，不符合外键约束", e.getMessage());
		}
		return new Response<String>(-1, "错误:数据添加发生错", e.getMessage());
	}

	/**
	 * 参数校验异常
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(HttpMessageNotReadableException.class)
	public Response<String> handleHttpMessageNotReadableException(HttpMessageNotReadableException e) {
		String javaMessage = ExceptionMessage.getStackTrace(e);
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getName());
		LOG.error(e.getMessage(), e);
		// The body checks run in order: a missing body first, then a JSON parse error, and
		// otherwise the reply reports missing required parameters.
		if (javaMessage.indexOf("Required request body is missing") != -1) {
			return new Response<String>(-1, "错误:缺少请求体", e.getMessage());
		}
		if (javaMessage.indexOf("JSON parse error") != -1) {
			return new Response<String>(-1, "错误:json解析失败", e.getMessage());
		}
		return new Response<String>(-1, "错误:缺少请求必要参数", e.getMessage());
	}

	/**
	 * 不支持的请求方式
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(HttpMediaTypeNotSupportedException.class)
	public Response<String> handleHttpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException e) {
		String javaMessage = ExceptionMessage.getStackTrace(e);
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getName());
		LOG.error(e.getMessage(), e);
		if (javaMessage.indexOf("not supported") != -1) {
			return new Response<String>(-1, "错误:接口不存在或请求方式错误", e.getMessage());
		}
		return new Response<String>(-1, "错误:接口不存在或请求方式错误", e.getMessage());
	}

	/**
	 * 不支持的请求方式
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(NoSuchBeanDefinitionException.class)
	public Response<String> handleNoSuchBeanDefinitionException(NoSuchBeanDefinitionException e) {
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getName());
		LOG.error(e.getMessage(), e);
		// A missing bean is reported to the client with the same text as an unknown or wrongly
		// called interface.
		return new Response<String>(-1, "错误:接口不存在或请求方式错误", e.getMessage());
	}

	/**
	 * 资源冲突
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(DuplicateKeyException.class)
	public Response<String> handleDuplicateKeyException(DuplicateKeyException e) {
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getName());
		LOG.error(e.getMessage(), e);
		// Spring's DuplicateKeyException is reported as a resource conflict, with the raw message
		// as the result.
		return new Response<String>(-1, "错误:资源冲突,提交的数据违反条件约束", e.getMessage());
	}

	/**
	 * 数据不符合要求
	 * 
	 * @param e
	 * @return
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler(InvocationTargetException.class)
	public Response<String> handleInvocationTargetException(InvocationTargetException e) {
		// 详细日志处理
		LOG.error("未知错误", e.getClass().getName());
		LOG.error(e.getMessage(), e);
		// Reflection failures are reported only as data not meeting requirements, with the raw
		// message as the result.
		return new Response<String>(-1, "错误:数据不符合要求", e.getMessage());
	}

	/**
	 * 参数类型转换异常
	 */
	@ResponseStatus(HttpStatus.OK)
	@ExceptionHandler({ MethodArgumentTypeMismatchException.class })
	public Response<String> mismatchErrorHandler(MethodArgumentTypeMismatchException e) {
		// The log line records the method, the parameter name and the conversion message. The
		// reply from ResponseFactory.makeError quotes the name and the rejected value, so a value
		// "abc" for parameter id yields 参数：【id】包含无效的参数值【abc】,请核对后再试。
		LOG.error("参数转换失败，方法："+Objects.requireNonNull(e.getParameter().getMethod()).getName()+"， 参数："
		+e.getName()+"， 信息："+e.getLocalizedMessage());
		return ResponseFactory.makeError(String.format("参数：【%s】包含无效的参数值【%s】,请核对后再试。",e.getName(),e.getValue()));
	}

}
