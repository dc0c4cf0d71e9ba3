/*
 * Plain table-mapped bean for one approval-node variable: @EvvavioTable binds it to its table,
 * BaseBean supplies the inherited members, and Lombok generates every getter and setter here.
 */
package com.evvavio.cms.model;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioTable;

import lombok.Getter;
import lombok.Setter;

/**
 * 审批节点变量：code 为 "业务对象键_列或模板"，url 为取值或链接的模板，value 为填好的值
 */
@Getter
@Setter
@EvvavioTable(name = "cms_approval_node_variable", comment = "审批节点变量")
public class ApprovalNodeVariable extends BaseBean {

    private String code;

    private String name;

    /** Url/连接、EvvavioAppFile/附件、Text/TextArea/Integer/Date/文本/数值/时间、Fixed/固定值 */
    private String type;

    /** 是否合并多个业务对象的值 */
    private Boolean merge;

    private String url;

    private String value;
}
