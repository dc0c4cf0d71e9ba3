package com.evvavio.mapper;

import com.alibaba.fastjson.JSONObject;
import com.evvavio.cms.model.User;
import com.evvavio.interfaces.IMapper;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.mybatis.mysql.Column;
import com.evvavio.util.sql.SqlBean;
import com.evvavio.util.sql.model.EvvavioAggJoinMeta;
import com.evvavio.util.sql.model.EvvavioJoinMeta;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * joyadata业务系统相关的Mapper
 * @param <T> BaseBean的子类
 */
public interface IBaseMapper<T extends BaseBean> extends IMapper<T> {

	/**
	 * 获取表的字段
	 * @param tableName 表名
	 * @return List<Column>
	 */
	@Select("SELECT " +
            "TABLE_CATALOG AS 'tableCatalog', " +
            "TABLE_SCHEMA AS 'tableSchema', " +
            "TABLE_NAME AS 'tableName', " +
            "COLUMN_NAME AS 'columnName', " +
            "ORDINAL_POSITION AS 'ordinalPosition', " +
            "COLUMN_DEFAULT AS 'columnDefault', " +
            "IS_NULLABLE AS 'isNullable', " +
            "DATA_TYPE AS 'dataType', " +
            "CHARACTER_MAXIMUM_LENGTH AS 'characterMaximumLength', " +
            "CHARACTER_OCTET_LENGTH AS 'characterOctetLength', " +
            "NUMERIC_PRECISION AS 'numericPrecision', " +
            "NUMERIC_SCALE AS 'numericScale', " +
            "DATETIME_PRECISION AS 'datetimePrecision', " +
            "CHARACTER_SET_NAME AS 'characterSetName', " +
            "COLLATION_NAME AS 'collationName', " +
            "COLUMN_TYPE AS 'columnType', " +
            "COLUMN_KEY AS 'columnKey', " +
            "EXTRA AS 'extra', " +
            "PRIVILEGES AS 'Privileges', " +
            "COLUMN_COMMENT AS 'columnComment', " +
            "GENERATION_EXPRESSION AS 'generationExpression' " +
            "FROM information_schema.columns WHERE table_name = #{tableName} AND TABLE_SCHEMA = DATABASE()")
	List<Column> getColumn(@Param("tableName") String tableName);
	
	/**
	 * 新增BaseBean
	 * 
	 * @param bean 新增的JoyadataBean
	 */
	void add(T bean);


	/**
	 * 根据条件条件删除数据
	 * @param tenantCode 租户代码
	 * @param project joyadata或cms：当前项目
	 * @param conditions 条件数组
	 * @param user 当前用户
	 * @return 结果数
	 */
	Integer deleteBy(@Param("tenantCode") String tenantCode, 
						@Param("project") String project, 
						@Param("conditions") List<WhereCondition> conditions,
						@Param("user") User user);

	/**
	 * 根据条件更新数据
	 * @param tenantCode 租户代码
	 * @param project joyadata或cms：当前项目
	 * @param bean 更新的JoyadataBean
	 * @param conditions 条件数组
	 * @param user user
	 * @return 结果数
	 */
    Integer updateBy(@Param("tenantCode") String tenantCode, 
                     @Param("project") String project,
                     @Param("bean") T bean,
                     @Param("conditions") List<WhereCondition> conditions,
                     @Param("user") User user);
    

    /**
     * 更新JSON字段相关
     * @param tenantCode 租户代码
     * @param project cms或joyadata
     * @param jsonField json字段名
     * @param jsonData json值
     * @param conditions 条件数组
     * @param user 当前用户
     * @return 结果数
     */
    Integer updateJSON(@Param("tenantCode") String tenantCode,
    		@Param("project") String project,
			@Param("jsonField") String jsonField, 
			@Param("jsonData") JSONObject jsonData,
		 	@Param("conditions") List<WhereCondition> conditions,
			@Param("user") User user);
    

	/**
	 * 获取数量
	 * @param tenantCode 当前租户的tenantCode
	 * @param project evvavio/cms：当前项目
	 * @param deptIdColumn 部门关联bean
	 * @param deptIdInValue 部门InValueList
	 * @param userIdColumn 用户关联bean
	 * @param userIdInValue 用户InValueList
	 * @param joinCondition 关联关系集
	 * @param conditionList 条件集
	 * @param andConditionGroup AND条件集
	 * @param orConditionGroup OR条件集
	 * @param havingConditionGroup Having筛选条件
	 * @param group 分组过滤字段
	 * @param aggfun 聚合字段
	 * @param groupAlias 聚合字段别名
	 * @param aggJoinMeta 聚合多表关联关系
	 * @param autoJoinMeta 自动多表关联关系(Select或者条件语句判断)
	 * @param accessFields 权限条件字段
	 * @param user 当前用户
	 * @return 结果数量
	 */
	Integer getTotal(@Param("tenantCode") String tenantCode, 
						@Param("project") String project,
						@Param("deptIdColumn") String deptIdColumn,
						@Param("deptIdInValue") List<String> deptIdInValue,
						@Param("userIdColumn") String userIdColumn,
						@Param("userIdInValue") List<String> userIdInValue,						
						@Param("joinCondition") List<LeftJoinCondition> joinCondition,
						@Param("conditionList") List<WhereCondition> conditionList,
						@Param("andConditionGroup") List<ConditionGroup> andConditionGroup,
						@Param("orConditionGroup") List<ConditionGroup> orConditionGroup,
						@Param("havingConditionGroup") List<ConditionGroup> havingConditionGroup,
						@Param("groupby") String[] group,
						@Param("aggfun") String[] aggfun,
						@Param("groupAlias") String[] groupAlias,
						@Param("aggJoin") EvvavioAggJoinMeta aggJoinMeta,
						@Param("autoJoin") EvvavioJoinMeta autoJoinMeta,
						@Param("permissions") List<WhereCondition> accessFields,
						@Param("user") User user);

	/**
	 * 查询列表
	 * 
	 * @param tenantCode string
	 * @param project string
	 * @param deptIdColumn string
	 * @param deptIdInValue list
	 * @param userIdColumn string
	 * @param userIdInValue list 
	 * @param sortby String[]
	 * @param startIndex int
	 * @param endIndex int
	 * @param joinCondition list
	 * @param conditionList list
	 * @param andConditionGroup list
	 * @param orConditionGroup list
	 * @param havingConditionGroup list
	 * @param alias map
	 * @param group String[]
	 * @param aggfun String[]
	 * @param groupAlias String[]
	 * @param groupSortby String[]
	 * @param aggJoinMeta EvvavioAggJoinMeta
	 * @param autoJoinMeta EvvavioJoinMeta
	 * @param accessFields list
	 * @param user user
	 * @return rows
	 */
	List<JSONObject> getList(@Param("tenantCode") String tenantCode, 
			@Param("project") String project,
			@Param("deptIdColumn") String deptIdColumn,
			@Param("deptIdInValue") List<String> deptIdInValue,
			@Param("userIdColumn") String userIdColumn,
			@Param("userIdInValue") List<String> userIdInValue,
			@Param("sortby") String[] sortby,
			@Param("startIndex") Integer startIndex,
			@Param("endIndex") Integer endIndex,
			@Param("joinCondition") List<LeftJoinCondition> joinCondition,
			@Param("conditionList") List<WhereCondition> conditionList,
			@Param("andConditionGroup") List<ConditionGroup> andConditionGroup,
			@Param("orConditionGroup") List<ConditionGroup> orConditionGroup,
			@Param("havingConditionGroup") List<ConditionGroup> havingConditionGroup,
			@Param("alias") Map<String, String> alias,
			@Param("groupby") String[] group,
			@Param("aggfun") String[] aggfun,
			@Param("groupAlias") String[] groupAlias,
			@Param("groupSortby") String[] groupSortby,
			@Param("aggJoin") EvvavioAggJoinMeta aggJoinMeta,
			@Param("autoJoin") EvvavioJoinMeta autoJoinMeta,
			@Param("permissions") List<WhereCondition> accessFields,
			@Param("user") User user);	
	
	/**
	 * 数据查询
	 * @param sqlBean SqlBean
	 * @return rows
	 */
	@Override
	List<JSONObject> excuteSelect(SqlBean sqlBean);
	
	/**
	 * 数据更新
	 * @param sqlBean SqlBean
	 * @return result
	 */
	@Override
	Integer excuteUpdate(SqlBean sqlBean);

	/**
	 * 数据删除
	 * @param sqlBean SqlBean
	 * @return result
	 */
	@Override
	Integer excuteDelete(SqlBean sqlBean);
	
	
	/**
	 * 数据新增
	 * @param sqlBean SqlBean
	 */
	@Override
	void excuteInsert(SqlBean sqlBean);
	
}
