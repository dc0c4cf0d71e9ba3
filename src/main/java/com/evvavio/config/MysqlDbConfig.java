/*
 * Builds the MySQL bean chain: a Hikari DataSource from the spring.datasource.mysqldb properties,
 * then a MyBatis SqlSessionFactory, a transaction manager and a SqlSessionTemplate, each wired by
 * qualifier name. If any of the four properties is blank, the data source is null. Each later bean
 * then logs a warning and is null as well, so the application can start without a database.
 */
package com.evvavio.config;

import com.evvavio.interceptor.MybatisPrintSqlPlugin;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@Configuration
public class MysqlDbConfig {
	private static final Logger log = LoggerFactory.getLogger(MysqlDbConfig.class);

	/**
	 * The empty default after the colon makes a missing property resolve to "" rather than failing
	 * startup.
	 */
	@Value("${spring.datasource.mysqldb.url:}")
	private String url;
	@Value("${spring.datasource.mysqldb.username:}")
	private String username;
	@Value("${spring.datasource.mysqldb.password:}")
	private String password;
	@Value("${spring.datasource.mysqldb.driver-class-name:}")
	private String driverClassName;

	@Bean(name = "mysqldb")
	public DataSource mysqlDataSource() {
		HikariDataSource dataSource = null;
		if (!StringUtils.isBlank(url) && !StringUtils.isBlank(username) && !StringUtils.isBlank(password)
				&& !StringUtils.isBlank(driverClassName)) {
			dataSource = new HikariDataSource();
			dataSource.setJdbcUrl(url);
			dataSource.setUsername(username);
			dataSource.setPassword(password);
			dataSource.setDriverClassName(driverClassName);

			// 连接池的最小连接数量
			dataSource.setMinimumIdle(50);
			// 连接池的最大连接数量
			dataSource.setMaximumPoolSize(50);
			// Idle timeout is 10 s, and maximum connection lifetime is 1,800,000 ms, which is 30
			// minutes.
			dataSource.setIdleTimeout(10000);
			dataSource.setMaxLifetime(1800000);
			// 等待连接池分配连接的最大时长（毫秒），超过这个时长还没可用的连接则发生SQLException
			dataSource.setConnectionTimeout(300000);
			dataSource.setConnectionTestQuery("SELECT 1 FROM DUAL");
		} else {
			log.warn("数据库配置信息不完整，请确认是否使用数据库");
		}
		return dataSource;
	}

	@Bean(name = "mysqlSessionFactory")
	public SqlSessionFactory getSqlSessionFactory(@Qualifier("mysqldb") DataSource dataSource) throws Exception {

		SqlSessionFactory factory = null;
		if (null == dataSource) {
			log.warn("数据库配置信息不完整，请确认是否使用数据库");
		} else {
			SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
			bean.setDataSource(dataSource);

			// 项目下mapper的xml文件
			Resource[] mapperLocations = new PathMatchingResourcePatternResolver()
					.getResources("classpath*:mapper/**/*.xml");

			bean.setMapperLocations(mapperLocations);

			org.apache.ibatis.session.Configuration configuration = new org.apache.ibatis.session.Configuration();
			// Lets insert statements read keys generated by the database.
			configuration.setUseGeneratedKeys(true);
			// 使用列标签代替列名
			configuration.setUseColumnLabel(true);
			// 自动映射列，驼峰规则映射 下划线到驼峰 表字段与bean字段驼峰映射
			configuration.setMapUnderscoreToCamelCase(true);
			// 当插过返回值为null时也要显示，指的是查询语句返回null值，如果不配置，对象属性为再多也不显示
			configuration.setCallSettersOnNulls(true);
			// 设置日志处理
			configuration.addInterceptor(new MybatisPrintSqlPlugin());
			bean.setConfiguration(configuration);

			// getObject builds the factory from the data source, the mapper files and the
			// configuration set above.
			factory = bean.getObject();
		}
		return factory;
	}

	@Bean(name = "mysqlTransactionManager")
	public DataSourceTransactionManager mysqlTransactionManager(@Qualifier("mysqldb") DataSource dataSource) {
		DataSourceTransactionManager manager = null;
		if (null == dataSource) {
			log.warn("数据库配置信息不完整，请确认是否使用数据库");
		} else {
			manager = new DataSourceTransactionManager(dataSource);
		}
		return manager;

	}

	@Bean(name = "mysqlSqlSessionTemplate")
	public SqlSessionTemplate mysqlSqlSessionTemplate(
			@Qualifier("mysqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
		SqlSessionTemplate template = null;
		if (null == sqlSessionFactory) {
			log.warn("数据库配置信息不完整，请确认是否使用数据库");
		} else {
			// The template is the MyBatis entry point used with the factory named
			// mysqlSessionFactory.
			template = new SqlSessionTemplate(sqlSessionFactory);

		}
		return template;
	}

}
