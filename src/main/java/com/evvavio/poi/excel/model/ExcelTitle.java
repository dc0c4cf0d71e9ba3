/*
 * Maps one spreadsheet column header to the JSON key its values come from.
 */
package com.evvavio.poi.excel.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Excel 列：name 为标题，code 为行数据（JSON）中的键
 */
@Getter
@Setter
public class ExcelTitle {

    private String name;

    private String code;
}
