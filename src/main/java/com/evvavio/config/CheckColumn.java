/*
 * Startup check that compares each bean-mapped MySQL table's real columns, read from
 * information_schema in the connection's current schema, with the columns its bean class defines.
 * Columns found in the database but absent from the bean are collected for all tables and logged
 * as errors, and then the process exits with status -1. Any exception also ends the process. The
 * constructor's table list narrows which tables are checked.
 */
package com.evvavio.config;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class CheckColumn {

  private static final Logger log = LoggerFactory.getLogger(CheckColumn.class);

  private DataSource ds;

  private HashSet<String> tablesSet;

  private String[] tables;


  public CheckColumn(DataSource ds, String[] tables) {
    this.ds = ds;
    this.tables = tables;
  }

  public void init() {
    try {
      log.info(" 自动根据 @EvvavioTable  检查字段  开始");
      Map<String, Class<? extends BaseBean>> map = EvvavioBeanMetaUtil.getTableBean();
      Connection conn = ds.getConnection();
      Statement st = conn.createStatement();
      String catalog = conn.getCatalog();

      List<String> errors = new ArrayList<>();
      for (String tableName : map.keySet()) {
        if (isNeedInitTable(tableName)) {
          Class<? extends BaseBean> clazz = map.get(tableName);
          // The keys of this map serve as the bean's column names in the comparison below.
          Map<String, String> alterColumns = EvvavioBeanMetaUtil.getMysqlAlterTableSql(clazz);

          // TABLE_SCHEMA restricts the lookup to the current catalog, so same-named tables in
          // other schemas are not counted.
          String sql = "select COLUMN_NAME from information_schema.COLUMNS where table_name = '"
              + tableName + "' and TABLE_SCHEMA = '" + catalog + "';";
          ResultSet rs = st.executeQuery(sql);
          List<String> surplusColumn = new ArrayList<>();
          while (rs.next()) {
            String existsColumn = rs.getString("COLUMN_NAME");
            // Only extra database columns are reported; bean columns missing from the table are
            // not checked here.
            if (!alterColumns.keySet().contains(existsColumn)) {
              surplusColumn.add(existsColumn);
            }
          }
          rs.close();
          if (surplusColumn.size() > 0) {
            // 发现表中有多余字段,表示注解存在缺漏
            errors.add("表:" + tableName + " 有多余列" + surplusColumn + "在" + clazz
                + "中未定义 ");
          }
        }
      }
      st.close();
      conn.close();
      // Errors are gathered across all tables first, so one run reports every mismatch before
      // exiting.
      if (errors.size() > 0) {
        for (String e : errors) {
          log.error(e);
        }
        System.exit(-1);
      }
    } catch (Exception e) {
      log.info(" 自动根据 @EvvavioTable  创建表  发生错误");
      e.printStackTrace();
      System.exit(-1);
    }
    log.info(" 自动根据 @EvvavioTable  检查字段  结束");
  }

  private boolean isNeedInitTable(String tableName) {
    if (null != this.tables && this.tables.length > 0) {
      // A null or empty table list means every table is checked; otherwise the set is built once
      // on first call, so tables {cms_user} checks only cms_user.
      if (null == this.tablesSet) {
        this.tablesSet = new HashSet<>();
        for (String t : this.tables) {
          this.tablesSet.add(t);
        }
      }
      if (!this.tablesSet.contains(tableName)) {
        return false;
      }
    }
    return true;
  }
}
