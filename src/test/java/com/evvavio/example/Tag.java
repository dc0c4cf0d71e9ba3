/*
 * Maps the tag table, which has only a name column.
 */
package com.evvavio.example;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioTable;

import lombok.Getter;
import lombok.Setter;

/**
 * 示例模块 demo 的标签
 */
@Getter
@Setter
@EvvavioTable(name = "demo_tag", comment = "标签")
public class Tag extends BaseBean {

	@EvvavioColumn(label = "名称")
	private String name;
}
