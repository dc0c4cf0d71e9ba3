/*
 * Sets tenant_code to '-1' on rows where it is null. This applies to each table bean reported by
 * EvvavioBeanMetaUtil whose class has a tenantCode field, optionally limited to the names in
 * tables, and all updates share one connection. A failing update is swallowed after its statement
 * is closed, so the remaining tables are still processed. Failures outside that per-table block
 * end the process with exit code -1.
 */
package com.evvavio.config;

import com.evvavio.model.BaseBean;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitTenantCodeValue {
	private static final Logger log = LoggerFactory.getLogger(InitTenantCodeValue.class);

	private DataSource ds;

	private HashSet<String> tablesSet;

	private String[] tables;

	public InitTenantCodeValue(DataSource ds, String[] tables) {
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
					// Tables whose bean class lacks a tenantCode field are skipped.
					if (ReflectUtil.getField(clazz, "tenantCode") != null) {
						Statement st = null;
						try {
							String sql = "update " + tableName + " set tenant_code = '-1' where tenant_code is null  ;";

							st = conn.createStatement();
							// total is the number of rows changed; it is 0 when no row had a null
							// tenant_code.
							Integer total = st.executeUpdate(sql);
							log.info(" 更新{} 的TenantCode 值 {}",tableName,total);
							st.close();
						} catch (Exception e) {
							// The error is not logged or rethrown, so the loop continues with the
							// next table.
							if (null != st) {
								st.close();
							}
						}
					}

				}
			}
		} catch (Exception e) {
			log.info(" 自动根据 @EvvavioTable  创建表  发生错误");
			e.printStackTrace();
			System.exit(-1);
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
		log.info(" 自动根据 @EvvavioTable  创建表  结束");

	}

	/**
	 * Applies the same filter as InitTable: a null or empty tables array selects every table.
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
}
