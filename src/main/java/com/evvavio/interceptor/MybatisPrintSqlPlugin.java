/*
 * Times each MyBatis Executor update and query and, once the call returns or throws, logs at INFO
 * the statement id, the elapsed milliseconds, the SQL on one line and its bound values. The SQL is
 * rebuilt from the statement and its parameter only for this log line, so a failure while
 * rebuilding replaces the SQL text with the exception message and does not affect the call itself.
 */
package com.evvavio.interceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打印每条执行的 SQL（语句 id、SQL 文本、绑定的参数值）及耗时
 */
@Intercepts({
		@Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
		@Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})})
public class MybatisPrintSqlPlugin implements Interceptor {

	private static final Logger log = LoggerFactory.getLogger(MybatisPrintSqlPlugin.class);

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		long start = System.currentTimeMillis();
		try {
			return invocation.proceed();
		} finally {
			long time = System.currentTimeMillis() - start;
			if (log.isInfoEnabled()) {
				MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
				String sql;
				List<Object> values = new ArrayList<>();
				try {
					// 动态语句在同一 mapper 调用内再生成一次，只用于日志
					Object parameter = invocation.getArgs()[1];
					BoundSql boundSql = ms.getBoundSql(parameter);
					// Runs of whitespace, including newlines from mapper XML, become single
					// spaces, so "SELECT *\n    FROM t" is logged as "SELECT * FROM t".
					sql = boundSql.getSql().replaceAll("\\s+", " ").trim();
					Configuration configuration = ms.getConfiguration();
					for (ParameterMapping pm : boundSql.getParameterMappings()) {
						String name = pm.getProperty();
						// Values follow the placeholder order, and each is looked up by
						// precedence: an additional parameter bound while the SQL was built, then
						// the whole parameter when it is null or has its own type handler, and
						// otherwise the named property read from the parameter object.
						if (boundSql.hasAdditionalParameter(name)) {
							values.add(boundSql.getAdditionalParameter(name));
						} else if (null == parameter || configuration.getTypeHandlerRegistry().hasTypeHandler(parameter.getClass())) {
							values.add(parameter);
						} else {
							values.add(configuration.newMetaObject(parameter).getValue(name));
						}
					}
				} catch (Exception e) {
					sql = "(" + e.getMessage() + ")";
				}
				log.info("{} [{} ms] {} <== {}", ms.getId(), time, sql, Arrays.deepToString(values.toArray()));
			}
		}
	}
}
