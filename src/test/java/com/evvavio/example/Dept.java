package com.evvavio.example;

import com.evvavio.model.TreeBean;
import com.evvavio.util.sql.annotation.EvvavioTable;

/**
 * 示例模块 demo 的部门（树形）
 */
@EvvavioTable(name = "demo_dept", comment = "部门")
public class Dept extends TreeBean {
}
