/*
 * Resolves per-mapper metadata that MyBatis XML statements need while they are built: the entity
 * class, the table name, the ordered columns and the parameter placeholders. The current mapper is
 * found by walking the call stack for a JDK proxy class name. That name keys static concurrent
 * caches, which initMapperConfig fills lazily in the order entity, then table name, then columns,
 * because each step reads the cache before it. A per-request table name from ThreadLocalUserUtil
 * takes priority over the cached name, and while one is set the field_list_sql fragment is re-read
 * on each call instead of cached. The index-based getters depend on the column list and both field
 * lists sharing one order.
 */
package com.evvavio.util.mybatis.xml;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.exception.AppErrorException;
import com.evvavio.mapper.IBaseMapper;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.proxy.handler.MyMapperInvocationHandler;
import com.evvavio.util.ApplicationContextHelp;
import com.evvavio.util.MapperUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.ThreadLocalUserUtil;
import com.evvavio.util.mybatis.mysql.Column;
import com.evvavio.util.sql.annotation.EvvavioTable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.binding.MapperProxy;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.session.SqlSession;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless apart from the static caches, which live for the whole JVM and are never cleared, so a
 * schema change is only seen after a restart.
 */
public class MybatisXmlUtil {
	/**
	 * 每个mapper代理类对应的实体对象
	 */
	private static Map<String,Class<? extends Object>> mapperProxyClassName4BeanMap = new ConcurrentHashMap<>();
	/**
	 * 每个mapper代理类对应的表名
	 */
	private static Map<String,String> mapperProxyClassName4TableNameMap = new ConcurrentHashMap<>();
	/**
	 * 每个mapper代理类对应的列名列表
	 */
	private static Map<String,List<String>> mapperProxyClassName4ColumnMap = new ConcurrentHashMap<>();
	/**
	 * 每个mapper代理类对应的实体对象字段列表[按数据库表字段顺序排序]
	 */
	private static Map<String,List<String>> mapperProxyClassName4FieldMap = new ConcurrentHashMap<>();
	/**
	 * Plain Java field names such as userName, in the same order as the column list, used as JSON
	 * keys when deciding whether a field is updated.
	 */
	private static Map<String,List<String>> mapperProxyClassName4UpdateFieldMap = new ConcurrentHashMap<>();
	/**
	 * 开发者在mapper接口中定义的每个xnode-field_list_sql语句
	 */
	private static Map<String,String> mapperProxyClassName4XNodeMap = new ConcurrentHashMap<>();
	/**
	 * 每个Mapper代理类是否存在自定义的查询语句
	 */
	private static Map<String,Boolean> mapperProxyClassName4OverrideMap = new ConcurrentHashMap<>();
	/**
	 * 获取Mapper代理类对应的数据库表名
	 * 当前请求指定了实体对应的表名时优先返回该表名，
	 * 否则返回实体 @EvvavioTable 注解配置的表名，
	 * 例如 User 类型的 Mapper 有 @EvvavioTable(name="ally_user") 时返回 ally_user
	 * @return
	 * @throws Exception 
	 */
	public static String getTableName() throws Exception {
		// Every getter that reads a cache calls initMapperConfig first, because the caches are
		// filled only on demand.
		initMapperConfig();
		String mapperProxyClassName = getMapperClassName();
		/** User.class */ 
		Class<?> clazz = mapperProxyClassName4BeanMap.get(mapperProxyClassName);
		// A table name set for this entity on the current request wins over the @EvvavioTable
		// name.
		String tableName = ThreadLocalUserUtil.getCurrentRequestBeanTable(clazz);
		if(null==tableName) {
			tableName = mapperProxyClassName4TableNameMap.get(mapperProxyClassName);
		}
		return tableName;
	}
	/**
	 * 获取数据库表的所有列名
	 * @return
	 * @throws Exception 
	 */
	public static List<String> getTableColumns() throws Exception{
		initMapperConfig();
		String mapperProxyClassName = getMapperClassName();
		// Entries are backtick-quoted, for example `user_name`, and exclude columns skipped in
		// initTableColumn.
		List<String> columns = mapperProxyClassName4ColumnMap.get(mapperProxyClassName);
		return columns;
	}
	/**
	 * 获取数据库表对应的Java 实体对象字段列表
	 * @return
	 * @throws Exception 
	 */
	public static List<String> getBeanFields() throws Exception{
		initMapperConfig();
		String mapperProxyClassName = getMapperClassName();
		// Entries are parameter placeholders such as #{userName}, some with a typeHandler
		// appended.
		List<String> fields = mapperProxyClassName4FieldMap.get(mapperProxyClassName);
		return fields;
	}
	/**
	 * 获取数据库表对应的Java 实体对象参与更新的字段列表
	 * @return
	 * @throws Exception
	 */
	public static List<String> getBeanUpdateFields() throws Exception{
		initMapperConfig();
		String mapperProxyClassName = getMapperClassName();
		//xxxMapper.update(@Param("bean") user)
		List<String> updateFields = mapperProxyClassName4UpdateFieldMap.get(mapperProxyClassName);
		return updateFields;
		
	}
	/**
	 * userMapper.update 进行xml更新字段时
	 * 验证正在更新的字段是否为空
	 * @param params 更新参数，更新对象在 bean 中
	 * @param index 更新字段序号
	 * @return
	 */
	public static boolean isBeanUpdateFieldNotNull(Object params,int index) {
		// The caller must pass MyBatis's ParamMap containing the entity under the key "bean", or
		// the cast or the lookup fails.
		MapperMethod.ParamMap<Object> param = (MapperMethod.ParamMap<Object>)  params;
		JSONObject json = (JSONObject) JSONObject.toJSON(param.get("bean"));
		String mapperProxyClassName = getMapperClassName();
		String key = mapperProxyClassName4UpdateFieldMap.get(mapperProxyClassName).get(index);
		// The id field is never written by an update, so it always reports false.
		if("id".equals(key)) {
   			return false;
   		}
		boolean isNotNull = null!=json.get(key);
		if(!isNotNull) {
			// With updateNull true, a null field is still written (as NULL) when its name appears
			// in jsonKeys. For example, {name:null, updateNull:true, jsonKeys:["name"]} returns
			// true, while the same bean without "name" in jsonKeys returns false.
			Boolean updateNull = json.getBoolean("updateNull");
	   		if(null!=updateNull && updateNull) {
	   			// When updateNull is true, jsonKeys must be present on the bean, otherwise
	   			// getJSONArray yields null and the stream call throws.
	   			Set<String> jsonKeys = json.getJSONArray("jsonKeys").stream().map(Object::toString).collect(Collectors.toSet());
	   			return jsonKeys.contains(NameUtil.underlineToHump(key));
	   		}
		}
		return isNotNull;
	}
	
	/**
	 * @param index
	 * @return
	 */
	public static String getTableUpdateColumn(int index) {
		// Skips initMapperConfig, so a getter that initialises must already have run for this
		// mapper. The index is shared with the update-field list, so column and value stay paired.
		String mapperProxyClassName = getMapperClassName();
		List<String> columns = mapperProxyClassName4ColumnMap.get(mapperProxyClassName);
		String column = columns.get(index);
		return column;
	}
	/**
	 * 获取完成where条件查询后需要进行关联查询的列
	 * @param andConditionGroup
	 * @param orConditionGroup
	 * @param groupBy
	 * @param aggfun
	 * @return
	 * @throws Exception
	 */
	public static String getTotalOutsideColumns(List<ConditionGroup> andConditionGroup,List<ConditionGroup> orConditionGroup,String[] groupBy,String[] aggfun) throws Exception {
		// getTableName also initialises the caches that getTableColumns reads next.
		String tableName = getTableName();
		// Table columns are stored quoted, so each name is quoted with quoteIdentifier before the
		// membership test.
		HashSet<String> tableColumns = new HashSet<>(getTableColumns());
		List<String> columns = new ArrayList<>();
		// project and tenant_code are always selected with the table prefix, which is why
		// conditions naming them are skipped below.
		columns.add(tableName + ".project");
		columns.add(tableName + ".tenant_code");
		String f;
		if(null != andConditionGroup) {
			for(ConditionGroup group:andConditionGroup) {
				List<WhereCondition> conditions = group.getConditions();
				if(null != conditions) {
					for(WhereCondition c:conditions) {
						// Condition field names are quoted as given, without the camel-case
						// conversion applied to groupBy and aggfun.
						f = quoteIdentifier(c.getFiled());
						if("`project`".equals(f) || "`tenant_code`".equals(f)) {
							continue;
						}
						// Columns of this table, and last_modification_time, get the table prefix.
						// Any other name is left bare. With table ally_user, `name` becomes
						// ally_user.`name` while a non-table `dept_name` stays `dept_name`.
						if(tableColumns.contains(f) || "`last_modification_time`".equals(f)) {
							columns.add(tableName + "." + f);
						}else {
							columns.add(f);
						}
					}
				}
			}
		}
		if(null != orConditionGroup) {
			for(ConditionGroup group:orConditionGroup) {
				List<WhereCondition> conditions = group.getConditions();
				if(null != conditions) {
					for(WhereCondition c:conditions) {
						f = quoteIdentifier(c.getFiled());
						if("`project`".equals(f) || "`tenant_code`".equals(f)) {
							continue;
						}
						if(tableColumns.contains(f) || "`last_modification_time`".equals(f)) {
							columns.add(tableName + "." + f);
						}else {
							columns.add(f);
						}
					}
				}
			}
		}
		// groupBy entries are camel case and are converted first, so deptId becomes `dept_id`.
		if(null != groupBy && groupBy.length > 0) {
			for(String g:groupBy) {
				f = quoteIdentifier(NameUtil.humpToUnderline(g));
				if("`project`".equals(f) || "`tenant_code`".equals(f)) {
					continue;
				}
				if(tableColumns.contains(f) || "`last_modification_time`".equals(f)) {
					columns.add(tableName + "." + f);
				}else {
					columns.add(f);
				}
			}
		}
		if(null != aggfun) {
			String c;
			int s;
			int e;
			for(String ff:aggfun) {
				// The first "(" and the first ")" delimit the column, so "sum(amount)" yields
				// `amount`. An entry lacking either parenthesis throws AppErrorException.
				s = ff.indexOf("(");
				e = ff.indexOf(")");
				if(s==-1 || e==-1) {
					throw new AppErrorException(ff + " 无效的聚合函数");
				}
				c = ff.substring(s+1, e);
				f = quoteIdentifier(NameUtil.humpToUnderline(c));
				if("`project`".equals(f) || "`tenant_code`".equals(f)) {
					continue;
				}
				if(tableColumns.contains(f) || "`last_modification_time`".equals(f)) {
					columns.add(tableName + "." + f);
				}else {
					columns.add(f);
				}
			}
		}
		// Collecting into a Set removes duplicates, such as a column used by several conditions,
		// but leaves the joined order unspecified.
		return columns.stream().map(String::valueOf).collect(Collectors.toSet()).stream().collect(Collectors.joining(","));
	}
	/**
	 * 获取所有使用到的带表名前缀的列名
	 * @param andConditionGroup
	 * @param orConditionGroup
	 * @param groupBy
	 * @param aggfun
	 * @return
	 * @throws Exception
	 */
	public static String getTotalInsideColumns(List<ConditionGroup> andConditionGroup,List<ConditionGroup> orConditionGroup,String[] groupBy,String[] aggfun) throws Exception {
		// Only entries containing a dot, meaning the table-prefixed ones, are kept. Splitting on
		// commas works because quoteIdentifier output contains none unless a field name does.
		String columns = getTotalOutsideColumns(andConditionGroup,orConditionGroup,groupBy,aggfun);
		String array[] = columns.split(",");
		List<String> result = new ArrayList<>();
		for(String s : array) {
			if(s.indexOf(".") != -1) {
				result.add(s);
			}
		}
		return result.stream().map(String::valueOf).collect(Collectors.toSet()).stream().collect(Collectors.joining(","));
	}

	/**
	 * Reads the placeholder list, not the plain-name list, so the result looks like #{userName} or
	 * carries a typeHandler.
	 */
	public static String getBeanUpdateField(int index) {
		String mapperProxyClassName = getMapperClassName();
		List<String> updateFields = mapperProxyClassName4FieldMap.get(mapperProxyClassName);
		String value = updateFields.get(index);
		return value;
	}
	
	public static String getBeanUpdateField(String prefix,int index) {
		String mapperProxyClassName = getMapperClassName();
		List<String> updateFields = mapperProxyClassName4FieldMap.get(mapperProxyClassName);
		// substring(2) drops the leading "#{", so with prefix "bean", #{userName} becomes
		// #{bean.userName}, and typeHandler options are kept.
		String ognl = updateFields.get(index);
		/** 去掉开头的 "#{" 后加上前缀 */
		ognl = "#{" +prefix+"." + ognl.substring(2);
		return ognl;
	}
	
	public static boolean isOverrideFieldListSql() throws Exception {
		initMapperConfig();
		String mapperProxyClassName = getMapperClassName();
		Boolean override = mapperProxyClassName4OverrideMap.get(mapperProxyClassName);
		// The answer is computed once per mapper and cached, whether true or false.
		if(null == mapperProxyClassName4OverrideMap.get(mapperProxyClassName)) {
			String key = null;
			try {
				Object mapperProxy = ApplicationContextHelp.getMapper(mapperProxyClassName);
				Class<? extends Object> mapperClass = ReflectUtil.getClassInterface(mapperProxy.getClass(),0);
				/**field_list_sql这是自定义语句在xml映射器中的id属性*/
				key = mapperClass.getName()+".field_list_sql";
				SqlSession session = getSqlSessionFromMapperInstance(mapperProxy);
				/**获取xml映射器中id为field_list_sql的sql片段节点*/
				XNode xnode = session.getConfiguration().getSqlFragments().get(key);
				String xml = getXNodeString(xnode,mapperProxyClassName);
				// 按当前请求表名替换过的语句不缓存，由 getXNodeXml 另取注解表名的语句
				if(null == ThreadLocalUserUtil.getCurrentRequestBeanTable(mapperProxyClassName4BeanMap.get(mapperProxyClassName))) {
					mapperProxyClassName4XNodeMap.put(mapperProxyClassName, xml);
				}
				override = true;
			} catch (Exception e) {
				System.err.println("无自定义查询语句:"+key);
				override = false;
			}
			mapperProxyClassName4OverrideMap.put(mapperProxyClassName, override);
		}
		return override;
	}

	public static String getOverrideSelect() throws Exception{
		String allSql = getXNodeXml();
		// Takes the text between the first SELECT and the last FROM, skipping the six letters of
		// SELECT. For "SELECT a.id, b.name FROM a JOIN b WHERE a.x=1" this gives " a.id, b.name ".
		int selectIndex = allSql.toUpperCase().indexOf("SELECT");
		int fromIndex = allSql.toUpperCase().lastIndexOf("FROM");
		String sql = allSql.substring(selectIndex + 6,fromIndex);
		return sql;
	}

	public static String getOverrideFrom() throws Exception{
		String allSql = getXNodeXml();
		// Takes the text between the last FROM and the last WHERE, so the fragment must contain a
		// WHERE after its final FROM or substring throws.
		int fromIndex = allSql.toUpperCase().lastIndexOf("FROM");
		int whereIndex = allSql.toUpperCase().lastIndexOf("WHERE");
		String sql = allSql.substring(fromIndex + 4,whereIndex);
		return sql;
	}

	public static String getOverrideWhere() throws Exception{
		String allSql = getXNodeXml();
		// Everything after the last WHERE, with its five letters skipped.
		int whereIndex = allSql.toUpperCase().lastIndexOf("WHERE");
		String sql = allSql.substring(whereIndex + 5);
		return sql;
	}

	public static String getXNodeXml() throws Exception{
		String mapperProxyClassName = getMapperClassName();
		Class<?> clazz = mapperProxyClassName4BeanMap.get(mapperProxyClassName);
		String tableName = ThreadLocalUserUtil.getCurrentRequestBeanTable(clazz);
		// With a per-request table name, the fragment is read again on each call and not cached,
		// because the substituted table name depends on the current request. Otherwise the string
		// cached earlier is returned, read here when not yet cached.
		if(null != tableName || null == mapperProxyClassName4XNodeMap.get(mapperProxyClassName)) {
			String key = null;
			try {
				Object mapperProxy = ApplicationContextHelp.getMapper(mapperProxyClassName);
				Class<? extends Object> mapperClass = ReflectUtil.getClassInterface(mapperProxy.getClass(),0);
				/**field_list_sql这是自定义语句在xml映射器中的id属性*/
				key = mapperClass.getName()+".field_list_sql";
				SqlSession session = getSqlSessionFromMapperInstance(mapperProxy);
				/**获取xml映射器中id为field_list_sql的sql片段节点*/
				XNode xnode = session.getConfiguration().getSqlFragments().get(key);
				String xml = getXNodeString(xnode,mapperProxyClassName);
				// The request-specific text is returned without touching the cache.
				if(null != tableName) {
					return xml;
				}
				mapperProxyClassName4XNodeMap.put(mapperProxyClassName, xml);
			} catch (Exception e) {
				System.err.println("无自定义查询语句:"+key);
			}
		}
		// Returns null when the fragment could not be read and nothing was cached before.
		return mapperProxyClassName4XNodeMap.get(mapperProxyClassName);
	}

	public static String getOverrideFieldListSql() throws Exception{
		return getXNodeXml();
	}

	private static String getXNodeString(XNode xnode,String mapperProxyClassName) {
		String xml = "";
		// Only direct text children are joined, each with a leading space, so nested elements such
		// as <if> or <include> contribute nothing.
		NodeList nlist = xnode.getNode().getChildNodes();
		int len = nlist.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nlist.item(i);
			short type = node.getNodeType();
			if (Node.TEXT_NODE == type) {
				String x = node.getNodeValue();
				if (null != x) {
					xml += " " + x;
				}
			}
		}
		Class<?> clazz = mapperProxyClassName4BeanMap.get(mapperProxyClassName);
		String tableName = ThreadLocalUserUtil.getCurrentRequestBeanTable(clazz);
		// The annotated name is replaced only where a space precedes it and a dot, space or
		// newline follows. For example, " ally_user.id" becomes " ally_user_bak.id" when the
		// request table is ally_user_bak, while a name that merely contains ally_user is
		// untouched.
		if(null != tableName) {
			String oldTableName = mapperProxyClassName4TableNameMap.get(mapperProxyClassName);
			xml = xml.replace(" "+oldTableName+".", " "+tableName+".");
			xml = xml.replace(" "+oldTableName+" ", " "+tableName+" ");
			xml = xml.replace(" "+oldTableName+"\n", " "+tableName+"\n");
		}
		return xml;
	}

	private static void initMapperConfig() throws Exception {
		// Order matters: initTableName reads the entity cache and initTableColumn reads both
		// earlier caches.
		String mapperProxyClassName = getMapperClassName();
		initBean(mapperProxyClassName);
		initTableName(mapperProxyClassName);
		initTableColumn(mapperProxyClassName);
	}
	/**
	 * 初始化Mapper代理类对应的实体对象
	 * @param mapperProxyClassName
	 * @throws Exception
	 */
	private static void initBean(String mapperProxyClassName) throws Exception{
		Class<?  extends Object> beanClass = mapperProxyClassName4BeanMap.get(mapperProxyClassName);
		if(null == beanClass) {
			Object mapperProxy = ApplicationContextHelp.getMapper(mapperProxyClassName);
			Class<? extends Object> mapperClass = ReflectUtil.getClassInterface(mapperProxy.getClass(),0);
			// Takes the first type argument of the mapper's first generic interface, for example
			// User from a mapper declared over User.
			beanClass = ReflectUtil.getInterfaceActualTypeClass(mapperClass, 0, 0);
			/**
			 * 接口上取不到实体范型时，从 MyMapperInvocationHandler 代理中获取实体类型
			 */
			if(null == beanClass && Proxy.isProxyClass(mapperProxy.getClass())) {
				InvocationHandler lvInvHandler = Proxy.getInvocationHandler(mapperProxy);
				if(lvInvHandler instanceof MyMapperInvocationHandler) {
					beanClass = ((MyMapperInvocationHandler)lvInvHandler).getBeanClass();
				}
			}
			if(null==beanClass) {
				throw new RuntimeException(mapperClass +" 类型没有实体范型 ");
			}
			// Cached only once resolved; a failure throws and is retried on the next call.
			mapperProxyClassName4BeanMap.put(mapperProxyClassName, beanClass);
		}
	}
	/**
	 * 初始化Mapper代理类对应的数据库表名
	 * @param mapperProxyClassName
	 * @throws Exception
	 */
	private static void initTableName(String mapperProxyClassName) throws Exception{
		String tableName = mapperProxyClassName4TableNameMap.get(mapperProxyClassName);
		if(null == tableName) {
			Class<? extends Object> bean = mapperProxyClassName4BeanMap.get(mapperProxyClassName);
			EvvavioTable jtable = ReflectUtil.getClassAnnotation(bean, EvvavioTable.class);
			if(null==jtable) {
				// A missing annotation throws, so every entity behind these mappers needs
				// @EvvavioTable.
				throw new RuntimeException(bean.getName()+" 未配置 @Table 注解");
			}
			tableName = jtable.name();
			mapperProxyClassName4TableNameMap.put(mapperProxyClassName, tableName);
		}
	}
	/**
	 * 初始化Mapper代理类对应的数据库表字段名称和数据库表对应的Java 实体对象字段列表
	 * @param mapperProxyClassName
	 */
	private static void initTableColumn(String mapperProxyClassName) {
		List<String> columns = mapperProxyClassName4ColumnMap.get(mapperProxyClassName);
		if(null == columns) {
			columns = new ArrayList<String>();
			List<String> fields = new ArrayList<String>();
			List<String> updateFields = new ArrayList<String>();
			Class<? extends Object> bean = mapperProxyClassName4BeanMap.get(mapperProxyClassName);
			String tableName = mapperProxyClassName4TableNameMap.get(mapperProxyClassName);
			// Column order comes from this getColumn query, and it fixes the shared index order of
			// all three lists.
			List<Column> tableColumn = ((IBaseMapper) ApplicationContextHelp.getMapper(mapperProxyClassName)).getColumn(tableName);
			for(Column c:tableColumn) {
				String cname = c.getColumnName();
				String extra = c.getExtra();
				// A column counts only when the entity has the camel-case field, so user_name
				// needs userName; other columns are skipped.
				Field field = ReflectUtil.getField(bean, MapperUtil.underlineToHump(cname));
				if(null == field) {
					continue;
				}
				// Columns with a non-blank Extra value, such as auto_increment, are left out of
				// the lists.
				if(null != extra && !"".equals(extra.trim())) {
					continue;
				}
				String columnName = "`"+cname+"`";
				// All three lists are appended together, so a repeated column name is kept once
				// and the indexes stay aligned.
				if(!columns.contains(columnName)) {
					columns.add(columnName);
					updateFields.add(field.getName());
					fields.add(getFieldByHandler(field));
				}
			}
			// The column list, which marks the mapper as initialised, is stored last, so a concurrent
			// caller that finds it also finds the field lists.
			mapperProxyClassName4FieldMap.put(mapperProxyClassName, fields);
			mapperProxyClassName4UpdateFieldMap.put(mapperProxyClassName,updateFields);
			mapperProxyClassName4ColumnMap.put(mapperProxyClassName, columns);
		}
	}
	
	/**
	 * 对JSONObject,String[],JSONArray 类型取值使用typeHandler
	 * @return
	 */
	private static String getFieldByHandler(Field field) {
		String name = field.getName();
		String result = "";
		Class<? extends Object> type = field.getType();
		if(type.equals(JSONObject.class)) {
			// Each result starts with "#{", which getBeanUpdateField(prefix, index) relies on when
			// it inserts the prefix.
			result = "#{"+name+",jdbcType=OTHER,typeHandler=com.evvavio.util.mybatis.handler.MySqlJsonHandler}";
		}else if(type.equals(String[].class)) {
			result = "#{"+name+",jdbcType=OTHER,typeHandler=com.evvavio.util.mybatis.handler.MySqlStringArrayHandler}";
		}else if(type.equals(JSONArray.class)) {
			result = "#{"+name+",jdbcType=OTHER,typeHandler=com.evvavio.util.mybatis.handler.MySqlJsonArrayHandler}";
		}else {
			result = "#{"+name+"}";
		}
		return result;
	}

	/**
	 * 用反引号包裹列名，列名中的反引号按 MySQL 规则成对转义
	 */
	private static String quoteIdentifier(String name) {
		// Embedded backticks are doubled and null becomes `null`, so a`b is returned as `a``b`.
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	/**
	 * 获取当前执行sql的mapper代理类名
	 */
	private static String getMapperClassName() {
		String result = "";
		// Frames run from the current method outwards and later matches overwrite earlier ones, so
		// the outermost proxy frame wins. The result is "" when no proxy frame is on the stack.
		StackTraceElement ste[] = Thread.currentThread().getStackTrace();
        for (StackTraceElement s : ste) {
            String className = s.getClassName();
            // Java 17 names JDK proxy classes jdk.proxyN.$ProxyM instead of com.sun.proxy.$ProxyM.
            if (className.startsWith("com.sun.proxy.$Proxy") || className.matches("jdk\\.proxy\\d+\\.\\$Proxy\\d+")) {
                result = className;
            } 
        }
        return result;
	}
	
	/**
	 * 获取mybatis的sqlSession 会话
	 * @param pvMapper
	 * @return
	 */
	private static SqlSession getSqlSessionFromMapperInstance(Object pvMapper) {  
	    SqlSession sqlSession = null;  
	    // Returns null unless the mapper is a JDK proxy whose handler is MyBatis's MapperProxy.
	    if(!Proxy.isProxyClass(pvMapper.getClass())) {  
	        return null;  
	    } 
	    @SuppressWarnings("rawtypes")
		InvocationHandler lvInvHandler = Proxy.getInvocationHandler(pvMapper);  
	    if(!(lvInvHandler instanceof MapperProxy)) {  
	        return null;  
	    }
	    MapperProxy lvT = (MapperProxy)lvInvHandler;  
	    try {  
	        // The session sits in a private field of MapperProxy and is read via reflection. If
	        // that fails, the stack trace is printed and null is returned.
	        Field lvSessField = lvT.getClass().getDeclaredField("sqlSession");  
	        lvSessField.setAccessible(true);  
	        try {  
	            sqlSession = (SqlSession) lvSessField.get(lvT);  
	        } catch (IllegalArgumentException | IllegalAccessException e) {  
	            e.printStackTrace();
	        }  
	    } catch (NoSuchFieldException | SecurityException e) {  
	        e.printStackTrace();
	    }  
	    return sqlSession;  
	}  
}
