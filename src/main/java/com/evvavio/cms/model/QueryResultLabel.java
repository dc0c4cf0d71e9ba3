/*
 * Table-mapped bean pairing a display label with a result column, tied to a query interface by
 * queryApiId; it has no logic beyond Lombok accessors.
 */
package com.evvavio.cms.model;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioTable;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询接口结果列的标题（导出 Excel 的列）
 */
@Getter
@Setter
@EvvavioTable(name = "cms_query_result_label", comment = "查询结果标题")
public class QueryResultLabel extends BaseBean {

    private String queryApiId;

    private String resultLabel;

    private String resultColumn;
}
