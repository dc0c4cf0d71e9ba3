/*
 * Runs once after the Spring Boot application has started. Only when app_autoddl_enable is true,
 * it applies schema steps to the data source in a fixed order: tenant code values, tables, tenant
 * code values again, indexes, then the column check.
 */
package com.evvavio.config;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class AppAutoDDLRunner implements ApplicationRunner {
  private static final Logger log = LoggerFactory.getLogger(AppAutoDDLRunner.class);

  @Autowired
  private DataSource ds;

  @Value("${app_autoddl_enable:false}")
  private Boolean appAutoDdl;

  @Value("${app_autoddl_enable_tables:}")
  private String[] tables;

  public void run(ApplicationArguments args) throws Exception {
    if (appAutoDdl) {
      log.info(ds.toString());
      new InitTenantCodeValue(ds, tables).init();
      new InitTable(ds, tables).init();
      new InitTenantCodeValue(ds, tables).init();
      new InitIndex(ds, tables).init();
      // The column check runs last and exits the process on any undeclared column.
      new CheckColumn(ds, tables).init();
    }
  }
}
