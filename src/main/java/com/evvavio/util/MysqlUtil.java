/*
 * Builds MySQL CREATE, INSERT, UPDATE and DELETE strings from a ViewTable and its Column metadata.
 * Table, column and key names are concatenated in directly. Values appear only as #{params.name}
 * placeholders, left for whatever runs the statement. Key columns come from the table's
 * comma-separated tid: they form the primary key in CREATE and the WHERE conditions in UPDATE and
 * DELETE.
 */
package com.evvavio.util;

import com.evvavio.model.web.ViewTable;
import com.evvavio.util.mybatis.mysql.Column;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlUtil {

    private static final Logger logger = LoggerFactory.getLogger(MysqlUtil.class);

    public static String getMysqlCreateSql(ViewTable table, List<Column> columns) {
        String tableName = table.getTname();
        // A null or empty column list logs a warning and throws a RuntimeException.
        if (null != columns && columns.size() >= 1) {
            // Both branches assume each column fragment ends with a comma. The keyless branch cuts
            // at the last comma, and the keyed branch appends PRIMARY KEY right after it.
            String columnsString = getTableColumnsString(columns);
            String tid = table.getTid();
            String comment = table.getComment();
            // escape the comment so it stays inside its string literal
            if (null != comment) {
                comment = comment.replace("\\", "\\\\").replace("'", "''");
            } else {
                comment = "";
            }
            String sql = "";
            // A null or blank tid, such as "  ", produces a table with no primary key clause.
            if(null==tid || "".equals(tid.trim())) {
                sql = "CREATE TABLE " + tableName.toLowerCase() +
                        " ( " + columnsString.substring(0, columnsString.lastIndexOf(",")) +
                        " ) comment='" + comment + "'";

            } else{
                sql = "CREATE TABLE " + tableName.toLowerCase() +
                        " ( " + columnsString +
                        " PRIMARY KEY (" + tid + ")"+
                        " ) comment='" + comment + "'";
            }
            return sql;
        } else {

            logger.warn("表创建失败:[{}]表字配置信息不存在", tableName);
            throw new RuntimeException("需要初始化的表[" + tableName + "] 字段配置信息不存在");
        }
    }


    /**
     * Names and placeholders stay aligned because both helpers skip the same auto_increment
     * columns. Any failure is printed, logged and rethrown.
     */
    public static String getMysqlInsertSql(String tableName,List<Column> columns) {
        String sql=null;
        try{
            String columnsStr = getInsertColumnString(columns);
            String columnsValueStr = getInsertColumnValueString(columns);
            sql = " insert into `"+tableName+"`  ("+columnsStr+")  values  ("+columnsValueStr+")";

        }catch (Exception e){
            e.printStackTrace();
            logger.info("表[{}] 生成插入语句失败",tableName);
            throw e;
        }
        return sql;
    }
    public static String getMysqlUpdateSql(ViewTable table, List<Column> columns, Map<String,Object> data) {
        String tableName = table.getTname();
        // A null tid throws NullPointerException here. For example, "id,ver" adds "AND id
        // =#{params.id} AND ver =#{params.ver}".
        String[] tid  = table.getTid().split(",");
        StringBuilder builder = new StringBuilder();
        builder.append(" UPDATE " + tableName + " SET " +
                getUpdateColumnValueString(tid,columns,data));
        // "1=1" lets every key condition start with AND.
        builder.append(" Where 1=1");
        for (String id:tid) {
            builder.append(" AND "+id + " =#{params." + id + "}");
        }
        return builder.toString();
    }
    public static String getInsertColumnString(List<Column> columns){

        StringBuilder builder = new StringBuilder();
        for (Column c : columns) {
            String extra = c.getExtra();
            // Only an exact, case-sensitive "auto_increment" is skipped.
            if (null!=extra &&  ("auto_increment").equals(extra)) {
                continue;
            }

            builder.append(c.getTableName()+"."+c.getColumnName() + ",");
        }
        // If every column was skipped, or the list is empty, lastIndexOf returns -1 and substring
        // throws StringIndexOutOfBoundsException.
        return builder.toString().substring(0,builder.lastIndexOf(","));
    }

    public static String getInsertColumnValueString(List<Column> columns){

        StringBuilder builder = new StringBuilder();
        for (Column c : columns) {
            String extra = c.getExtra();
            if (null!=extra && ("auto_increment").equals(extra)) {
                continue;
            }

            builder.append("#{params." + c.getColumnName() + "},");
        }
        return builder.toString().substring(0,builder.lastIndexOf(","));
    }

    private static String getTableColumnsString(List<Column> columns) {
        StringBuilder tableColumns = new StringBuilder();
        for (Column column : columns) {
            tableColumns.append(column.getSqlFieldString());
        }
        return tableColumns.toString();
    }

    private static String getUpdateColumnValueString(String[] tid, List<Column> columns,Map<String,Object> data) {
        StringBuilder builder = new StringBuilder();

        // The labelled continue leaves key columns out of SET. Keys are matched ignoring case.
        nextColumn:
        for (Column c : columns) {
            String cn = c.getColumnName();
            for (String id:tid) {
                if (cn.equalsIgnoreCase(id)) {
                    continue nextColumn;
                }
            }
            // Only columns with a non-null entry in data are set, looked up by the exact column
            // name. Data {name:"x", age:null} yields "name=#{params.name}".
            if(null!=data.get(cn)) {
                builder.append(cn + "=#{params." + cn + "},");
            }
        }
        // When no column qualifies, the builder is empty and this substring throws.
        return builder.toString().substring(0, builder.lastIndexOf(","));
    }

    public static String getMysqlDeleteSql(String tableName,String tid){
        StringBuilder builder = new StringBuilder();

        builder.append("DELETE FROM " + tableName+ " WHERE  1=1 ");
        // Each comma-separated part is used exactly as written, with no trimming.
        String[] tids = tid.split(",");
        for(String id :tids){
            builder.append(" AND " + id + "=#{params." + id + "} ");
        }
        return builder.toString();
    }

}
