/*
 * Attachment record on table file_app_file, adding only the original file name to BaseBean's
 * common columns.
 */
package com.evvavio.file.model;

import com.evvavio.model.BaseBean;
import com.evvavio.util.sql.annotation.EvvavioTable;

import lombok.Getter;
import lombok.Setter;

/**
 * 附件（远程文件服务）
 */
@Getter
@Setter
@EvvavioTable(name = "file_app_file", comment = "附件")
public class EvvavioAppFile extends BaseBean {

    private String originalFilename;
}
