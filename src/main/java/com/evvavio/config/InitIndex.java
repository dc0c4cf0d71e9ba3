/*
 * Startup step that adds the indexes each bean-mapped table declares, limited to the constructor's
 * table list when it is non-empty. For every index name it first runs the add statement from
 * getMysqlAlterIndexSql. When MySQL reports that the name already exists, it runs the matching
 * statement from getMysqlChangeIndexSql instead. Rows that break a new unique index are logged and
 * skipped, while other failures end startup with status -1.
 */
package com.evvavio.config;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class InitIndex {

  private static final Logger log = LoggerFactory.getLogger(InitIndex.class);

  private DataSource ds;

  private HashSet<String> tablesSet;

  private String[] tables;

  public InitIndex(DataSource ds, String[] tables) {
    this.ds = ds;
    this.tables = tables;
  }

  public void init() {
    try {
      log.info(" 自动根据 @EvvavioTable  更新索引  开始");
      Map<String, Class<? extends BaseBean>> map = EvvavioBeanMetaUtil.getTableBean();
      for (String tableName : map.keySet()) {
        if (this.isNeedInitTable(tableName)) {
          // An exception from initTableIndex is caught by init and ends the process with status -1.
          initTableIndex(tableName, map);
        }
      }
    } catch (Exception e) {
      log.info(" 自动根据 @EvvavioTable  创建表  发生错误");
      e.printStackTrace();
      System.exit(-1);
    }
    log.info(" 自动根据 @EvvavioTable  更新索引  结束");
  }


  public void initTableIndex(String tableName, Map<String, Class<? extends BaseBean>> map) throws Exception {
    String message = null;
    // Each table opens its own connection and statement, which are closed after every index has
    // been tried.
    Connection conn = ds.getConnection();
    Statement st = conn.createStatement();
    Class<?> clazz = map.get(tableName);
    Map<String, String> alterIndexes = EvvavioBeanMetaUtil.getMysqlAlterIndexSql(clazz);
    // Both maps are keyed by index name, which pairs each add statement with its change statement.
    Map<String, String> changeIndexes = EvvavioBeanMetaUtil.getMysqlChangeIndexSql(clazz);

    for (String name : alterIndexes.keySet()) {
      String addIndexSql = alterIndexes.get(name);
      try {
        st.execute(addIndexSql);
        log.info(tableName + "\t" + "索引:" + name + " 添加成功");
      } catch (Exception e) {
        message = e.getMessage();
        // The driver's message text picks the case: Duplicate key means the index name exists, and
        // Duplicate entry means current rows violate the new unique index.
        if (message.indexOf("Duplicate key") != -1) {
          // 索引名称已存在时改为更新索引
          String updateIndexSql = changeIndexes.get(name);
          System.err.println(updateIndexSql);
          try {
            st.execute(updateIndexSql);
            log.info(tableName + "\t" + "索引:" + tableName + "." + name + " 更新成功");
          } catch (Exception e2) {
            log.info(
                tableName + "\t" + "索引:" + tableName + "." + name + " 更新失败" + updateIndexSql);
            e2.printStackTrace();
            // A failed update exits at once instead of returning to the loop or to init.
            System.exit(-1);
          }
        } else if (message.indexOf("Duplicate entry") != -1) {
          log.info(tableName + "\t" + "索引:" + tableName + "." + name + " 添加失败" + addIndexSql);
          // This case is only logged; the loop moves on to the next index and startup continues.
          log.info(tableName + " 已有数据不符合约束要求" + "\t");
          e.printStackTrace();
        } else {
          log.info(tableName + "\t" + "索引:" + tableName + "." + name + " 添加失败" + addIndexSql);
          e.printStackTrace();
          // Rethrowing ends initTableIndex and skips the remaining indexes of this table.
          throw e;
        }
      }
    }
    st.close();
    conn.close();
  }

  private boolean isNeedInitTable(String tableName) {
    // Same filter as CheckColumn: a null or empty list selects every table, otherwise only the
    // listed names, with the set built on first call.
    if (null != this.tables && this.tables.length > 0) {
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
