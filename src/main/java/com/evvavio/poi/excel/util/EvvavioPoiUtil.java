/*
 * Writes a list of JSON rows as an .xls workbook into an HTTP response for download. The titles
 * define both the header row and, in order, which key each column reads, so column c of every data
 * row comes from titles.get(c).getCode().
 */
package com.evvavio.poi.excel.util;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.poi.excel.model.ExcelTitle;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Excel（.xls）导出
 */
public class EvvavioPoiUtil {

    /**
     * 把标题行与数据行写成一个工作表，作为附件下载写到响应。titles 为 null 时是空表，rows 为 null 时只有标题行；
     * 数字写为数值，其他值写为文本。fileName 为空时为 "数据.xls"，sheetName 为空时为 "sheet1"。
     */
    public static void downloadExcel(HttpServletRequest request, HttpServletResponse response, String fileName,
                                     String sheetName, List<ExcelTitle> titles, List<JSONObject> rows) throws IOException {
        if (null == fileName || fileName.trim().isEmpty()) {
            fileName = "数据.xls";
        }
        // try-with-resources closes the workbook after writing, even when writing to the response
        // fails.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(null == sheetName || sheetName.trim().isEmpty() ? "sheet1" : sheetName);
            // Without titles no cells are written at all, rows included, because only titles
            // define the columns.
            if (null != titles) {
                Row head = sheet.createRow(0);
                for (int c = 0; c < titles.size(); c++) {
                    head.createCell(c).setCellValue(titles.get(c).getName());
                }
                if (null != rows) {
                    for (int r = 0; r < rows.size(); r++) {
                        // Data rows start below the header in row 0, so the third JSON row (r = 2)
                        // goes to sheet row 3.
                        Row row = sheet.createRow(r + 1);
                        JSONObject json = rows.get(r);
                        for (int c = 0; c < titles.size(); c++) {
                            // A null row object yields an empty row rather than an error.
                            Object value = null == json ? null : json.get(titles.get(c).getCode());
                            Cell cell = row.createCell(c);
                            // Numbers are stored as double, so long values beyond double precision
                            // are rounded; a null value leaves the cell created but blank.
                            if (value instanceof Number) {
                                cell.setCellValue(((Number) value).doubleValue());
                            } else if (null != value) {
                                cell.setCellValue(value.toString());
                            }
                        }
                    }
                }
            }
            // URLEncoder turns spaces into +, which is replaced with %20 to give plain
            // percent-encoding, so "a b.xls" becomes "a%20b.xls"; the same text feeds both
            // filename forms.
            String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
            // Headers are set before the body is written, because once the response is committed
            // later header changes are ignored; flushBuffer then commits it.
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }
}
