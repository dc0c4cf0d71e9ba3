/*
 * Runs schema DDL at startup for the table beans that EvvavioBeanMetaUtil reports, limited to the
 * names in tables when that array is non-empty. init uses one connection for all tables. For each
 * table it first attempts CREATE, and only when the database answers "already exists" does it run
 * the column-add statements and then the column-change statements. Any other failure ends the
 * process with exit code -1.
 */
package com.evvavio.config;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the table of every bean EvvavioBeanMetaUtil maps to a table name. For tables that
 * already exist, it adds new columns and then changes existing ones.
 */
public class InitTable {

	private static final Logger log = LoggerFactory.getLogger(InitTable.class);

	private DataSource ds;

	/**
	 * Built from tables on the first isNeedInitTable call and reused afterwards.
	 */
	private HashSet<String> tablesSet;

	/**
	 * Null or empty means every table bean is processed.
	 */
	private String[] tables;

	public InitTable(DataSource ds, String[] tables) {
		super();
		this.ds = ds;
		this.tables = tables;

	}

	@SuppressWarnings("unchecked")
	public void init() throws SQLException {
		Connection conn = null;
		try {
			log.info(" 自动根据 @EvvavioTable  创建表  开始");
			Map<String, Class<? extends BaseBean>> map = EvvavioBeanMetaUtil.getAllTableBean();
			conn = ds.getConnection();
			for (String tableName : map.keySet()) {

				if (isNeedInitTable(tableName)) {

					Class<?> clazz = map.get(tableName);
					// Returns false only when CREATE failed with an "already exists" message; any
					// other SQL error is thrown and reaches the outer catch.
					Boolean createFlag = createTable(conn, tableName, clazz);
					if (!createFlag) {
						// 表存在需要检查下表字段
						alterColumns(conn, tableName, clazz);
						changeColumns(conn, tableName, clazz);

					}
				}
			}
		} catch (Exception e) {
			log.info(" 自动根据 @EvvavioTable  创建表  发生错误");
			e.printStackTrace();
			// System.exit does not return, so the finally block below is not reached on this path.
			System.exit(-1);
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
		log.info(" 自动根据 @EvvavioTable  创建表  结束");

	}

	/**
	 * With tables {"user"}, "user" gives true and "order" gives false; with tables null or empty
	 * every name gives true.
	 */
	private boolean isNeedInitTable(String tableName) {
		if (null != tables && tables.length > 0) {
			if (null == tablesSet) {
				tablesSet = new HashSet<String>();
				for (String t : tables) {
					tablesSet.add(t);
				}
			}
			if (!tablesSet.contains(tableName)) {
				return false;
			}
		}
		return true;
	}

	private boolean createTable(Connection conn, String tableName, Class<?> clazz) throws SQLException {

		String createSql = EvvavioBeanMetaUtil.getMysqlCreateTableSql(clazz);
		Statement st = null;
		try {
			st = conn.createStatement();
			st.execute(createSql);
			log.info("表:" + tableName + " 创建成功");
		} catch (SQLException e) {
			String message = e.getMessage();
			// Detection depends on the driver's message text containing "already exists".
			if (message.indexOf("already exists") != -1) {
				return false;
			} else {
				log.error("创建表失败：" + createSql);
				throw e;
			}

		} finally {
			if (null != st) {
				try {
					st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

		}
		return true;

	}

	/**
	 * The map goes from column name to ALTER statement, and each statement runs on its own.
	 * "Duplicate column" errors are logged and skipped so that the remaining columns are still
	 * added; any other error is rethrown. The method always returns true when it completes.
	 */
	private boolean alterColumns(Connection conn, String tableName, Class<?> clazz) throws Exception {
		Map<String, String> alterColumns = EvvavioBeanMetaUtil.getMysqlAlterTableSql(clazz);

		Statement st = null;
		String sql = null;
		try {
			st = conn.createStatement();
			for (String c : alterColumns.keySet()) {
				sql = alterColumns.get(c);
				try {
					st.execute(sql);
					log.info(tableName + "	列:" + c + " 添加成功");
				} catch (Exception e) {
					String message = e.getMessage();
					if (message.indexOf("Duplicate column") == -1) {
						log.error("添加列失败：" + sql);
						throw e;
					} else {
						log.info(tableName + "	列:" + c + " 已经存在");
					}
				}

			}
		} finally {
			if (null != st) {
				try {
					st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Uses the same per-statement handling as alterColumns, but with the change statements; an
	 * error without "Duplicate column" in its message aborts the loop and propagates to init.
	 */
	private boolean changeColumns(Connection conn, String tableName, Class<?> clazz) throws Exception {
		Map<String, String> changeColumns = EvvavioBeanMetaUtil.getMysqlChangeTableSql(clazz);

		Statement st = null;
		String sql = null;
		try {
			st = conn.createStatement();
			for (String c : changeColumns.keySet()) {
				sql = changeColumns.get(c);
				try {
					st.execute(sql);
					log.info(tableName + "	列:" + c + " 更新成功");
				} catch (Exception e) {
					String message = e.getMessage();
					if (message.indexOf("Duplicate column") == -1) {
						log.error("更新列失败：" + sql);
						throw e;
					} else {
						log.info(tableName + "	列:" + c + " 已经存在");
					}
				}

			}
		} finally {
			if (null != st) {
				try {
					st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

}
