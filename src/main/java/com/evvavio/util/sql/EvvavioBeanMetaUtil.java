package com.evvavio.util.sql;

import com.evvavio.enums.Generatorl;
import com.evvavio.model.BaseBean;
import com.evvavio.util.NameUtil;
import com.evvavio.util.sql.annotation.EvvavioAggJoin;
import com.evvavio.util.sql.annotation.EvvavioColumn;
import com.evvavio.util.sql.annotation.EvvavioIndex;
import com.evvavio.util.sql.annotation.EvvavioJoin;
import com.evvavio.util.sql.annotation.EvvavioMany2Many;
import com.evvavio.util.sql.annotation.EvvavioMany2One;
import com.evvavio.util.sql.annotation.EvvavioOne2Many;
import com.evvavio.util.sql.annotation.EvvavioOne2One;
import com.evvavio.util.sql.annotation.EvvavioResult;
import com.evvavio.util.sql.annotation.EvvavioTable;
import com.evvavio.util.sql.model.EvvavioAggJoinMeta;
import com.evvavio.util.sql.model.EvvavioJoinMeta;
import com.evvavio.util.sql.model.EvvavioMany2ManyMeta;
import com.evvavio.util.sql.model.EvvavioMany2OneMeta;
import com.evvavio.util.sql.model.EvvavioMeta;
import com.evvavio.util.sql.model.EvvavioOne2ManyMeta;
import com.evvavio.util.sql.model.EvvavioOne2OneMeta;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metadata of the @EvvavioTable beans, read from their annotations, and the MySQL DDL built from it.
 * The columns of a bean are the @EvvavioColumn fields of its class and superclasses (snake_case
 * names); relation (@EvvavioOne2Many, One2One, Many2One, Many2Many), @EvvavioJoin, @EvvavioAggJoin
 * and @EvvavioResult fields are never columns. The foreign key pointing at a table is its name
 * without the module prefix plus "_id" (demo_order -> order_id).
 */
public class EvvavioBeanMetaUtil {

	/** table name -> bean, filled by ApplicationContextHelp while it scans the beans */
	private static final Map<String, Class<? extends BaseBean>> TABLE_BEANS = new ConcurrentHashMap<>();

	private static final Map<Class<?>, BeanMeta> METAS = new ConcurrentHashMap<>();

	private static final Map<Class<?>, String> SQL_TYPES = Map.ofEntries(Map.entry(Integer.class, "int"),
			Map.entry(int.class, "int"), Map.entry(Long.class, "bigint"), Map.entry(long.class, "bigint"),
			Map.entry(Short.class, "smallint"), Map.entry(short.class, "smallint"), Map.entry(Byte.class, "tinyint"),
			Map.entry(byte.class, "tinyint"), Map.entry(Boolean.class, "tinyint(1)"),
			Map.entry(boolean.class, "tinyint(1)"), Map.entry(Double.class, "double"), Map.entry(double.class, "double"),
			Map.entry(Float.class, "double"), Map.entry(float.class, "double"),
			Map.entry(BigDecimal.class, "decimal(24,6)"));

	/** Everything read from one bean class. */
	private static class BeanMeta {
		/** field name -> column field, superclass fields first */
		final Map<String, Field> columns = new LinkedHashMap<>();
		/** field name -> field a query row fills: columns, joins and agg joins */
		final Map<String, Field> selectable = new HashMap<>();
		final Map<String, EvvavioColumn> checkColumns = new LinkedHashMap<>();
		final Map<String, EvvavioColumn> initColumns = new LinkedHashMap<>();
		final Map<Field, EvvavioMeta> relations = new LinkedHashMap<>();
		EvvavioJoinMeta join;
		EvvavioAggJoinMeta aggJoin;
	}

	public static void addTableBean(String tableName, Class<? extends BaseBean> beanClass) {
		TABLE_BEANS.put(tableName, beanClass);
	}

	/** Rebuilds the metadata of every registered bean once all are registered (many-to-many looks up mapping beans). */
	public static void init() {
		METAS.clear();
		for (Class<?> c : TABLE_BEANS.values()) {
			meta(c);
		}
	}

	public static Map<String, Class<? extends BaseBean>> getAllTableBean() {
		return TABLE_BEANS;
	}

	public static Map<String, Class<? extends BaseBean>> getTableBean() {
		return TABLE_BEANS;
	}

	public static Class<? extends BaseBean> getBeanByTableName(String tableName) {
		return TABLE_BEANS.get(tableName);
	}

	public static EvvavioTable getEvvavioTable(Class<?> beanClass) {
		return null == beanClass ? null : beanClass.getAnnotation(EvvavioTable.class);
	}

	public static EvvavioTable getEvvavioTable(String tableName) {
		return getEvvavioTable(getBeanByTableName(tableName));
	}

	/** The column, join or agg-join field of that field or column name, or null. */
	public static Field getBeanColumn(Class<?> beanClass, String name) {
		return meta(beanClass).selectable.get(NameUtil.underlineToHump(name));
	}

	/** field name -> column that declares a check: not nullable, check, checkMethod or a method checkXxx. */
	public static Map<String, EvvavioColumn> getBeanCheckColumns(Class<?> beanClass) {
		return meta(beanClass).checkColumns;
	}

	/** field name -> column that declares an initial value: generator, generatorMethod (or generatorXxx), generatorValue. */
	public static Map<String, EvvavioColumn> getBeanInitColumns(Class<?> beanClass) {
		return meta(beanClass).initColumns;
	}

	/** The declared index of that name; MySQL 8 reports a key as "table.name". */
	public static EvvavioIndex getBeanIndex(Class<?> beanClass, String name) {
		EvvavioTable table = getEvvavioTable(beanClass);
		if (null != table && null != name) {
			String key = name.substring(name.lastIndexOf('.') + 1);
			for (EvvavioIndex index : table.indexes()) {
				if (index.name().equals(key)) {
					return index;
				}
			}
		}
		return null;
	}

	/** The snake_case column by which other tables point at this bean's rows: demo_order -> order_id. */
	public static String getTableFkColumn(Class<?> beanClass) {
		return beanName(beanClass) + "_id";
	}

	/** The relation declared on the field, or null. */
	public static EvvavioMeta getFieldEvvavioMeta(Field field) {
		return null == field ? null : relation(field, field.getDeclaringClass());
	}

	public static Map<Field, EvvavioOne2ManyMeta> getOne2Many(Class<?> beanClass) {
		return relations(beanClass, EvvavioOne2ManyMeta.class);
	}

	public static Map<Field, EvvavioOne2OneMeta> getOne2One(Class<?> beanClass) {
		return relations(beanClass, EvvavioOne2OneMeta.class);
	}

	public static Map<Field, EvvavioMany2OneMeta> getMany2One(Class<?> beanClass) {
		return relations(beanClass, EvvavioMany2OneMeta.class);
	}

	public static Map<Field, EvvavioMany2ManyMeta> getMany2Many(Class<?> beanClass) {
		return relations(beanClass, EvvavioMany2ManyMeta.class);
	}

	/** The @EvvavioJoin fields as SQL, or null when there are none. */
	public static EvvavioJoinMeta getEvvavioJoinMeta(Class<?> beanClass) {
		return meta(beanClass).join;
	}

	/** The @EvvavioAggJoin fields as SQL, or null when there are none. */
	public static EvvavioAggJoinMeta getEvvavioAggJoinMeta(Class<?> beanClass) {
		return meta(beanClass).aggJoin;
	}

	public static String getMysqlCreateTableSql(Class<?> beanClass) {
		EvvavioTable table = getEvvavioTable(beanClass);
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(table.name())).append(" (");
		for (Field field : meta(beanClass).columns.values()) {
			sql.append(columnSql(field)).append(", ");
		}
		return sql.append("PRIMARY KEY (`id`)) DEFAULT CHARSET=utf8mb4 COMMENT='").append(escape(table.comment()))
				.append("'").toString();
	}

	/** column -> ALTER TABLE ... ADD COLUMN, one per column (the keys are exactly the table's columns). */
	public static Map<String, String> getMysqlAlterTableSql(Class<?> beanClass) {
		return columnSqls(beanClass, " ADD COLUMN ");
	}

	/** column -> ALTER TABLE ... MODIFY COLUMN, which leaves an unchanged column as it is. */
	public static Map<String, String> getMysqlChangeTableSql(Class<?> beanClass) {
		return columnSqls(beanClass, " MODIFY COLUMN ");
	}

	/** index name -> ALTER TABLE ... ADD INDEX. */
	public static Map<String, String> getMysqlAlterIndexSql(Class<?> beanClass) {
		return indexSqls(beanClass, false);
	}

	/** index name -> ALTER TABLE ... DROP INDEX, ADD INDEX (one statement). */
	public static Map<String, String> getMysqlChangeIndexSql(Class<?> beanClass) {
		return indexSqls(beanClass, true);
	}

	private static BeanMeta meta(Class<?> beanClass) {
		BeanMeta meta = METAS.get(beanClass);
		if (null == meta) {
			meta = build(beanClass);
			METAS.put(beanClass, meta);
		}
		return meta;
	}

	private static BeanMeta build(Class<?> beanClass) {
		BeanMeta meta = new BeanMeta();
		EvvavioTable evvavioTable = getEvvavioTable(beanClass);
		String table = null == evvavioTable ? null : quote(evvavioTable.name());
		StringJoiner select = new StringJoiner(", ");
		StringJoiner aggSelect = new StringJoiner(", ");
		StringBuilder join = new StringBuilder();
		Map<String, String> joinAliases = new HashMap<>();
		int aggs = 0;
		for (Field field : fields(beanClass)) {
			String name = field.getName();
			String as = " AS " + quote(NameUtil.humpToUnderline(name));
			EvvavioMeta relation = relation(field, beanClass);
			EvvavioJoin j = field.getAnnotation(EvvavioJoin.class);
			EvvavioAggJoin a = field.getAnnotation(EvvavioAggJoin.class);
			EvvavioColumn c = field.getAnnotation(EvvavioColumn.class);
			if (null != relation) {
				meta.relations.put(field, relation);
			} else if (null != j) {
				// one LEFT JOIN per joined table and pair of columns, shared by its fields
				String on = quote(snake(j.targetColumn())) + " = " + table + "."
						+ quote(column(j.selfColumn(), getTableFkColumn(j.bean())));
				String target = quote(getEvvavioTable(j.bean()).name());
				String alias = joinAliases.get(target + on);
				if (null == alias) {
					alias = quote("j" + (joinAliases.size() + 1));
					joinAliases.put(target + on, alias);
					join.append(" LEFT JOIN ").append(target).append(' ').append(alias).append(" ON ").append(alias)
							.append('.').append(on);
				}
				select.add(alias + "." + quote(snake(j.column())) + as);
				meta.selectable.put(name, field);
			} else if (null != a) {
				String alias = quote("a" + (++aggs));
				aggSelect.add("(SELECT " + a.fun() + "(" + alias + "." + quote(snake(a.column())) + ") FROM "
						+ quote(getEvvavioTable(a.bean()).name()) + " " + alias + " WHERE " + alias + "."
						+ quote(column(a.targetColumn(), getTableFkColumn(beanClass))) + " = " + table + "."
						+ quote(snake(a.selfColumn())) + ")" + as);
				meta.selectable.put(name, field);
			} else if (null != c && null == field.getAnnotation(EvvavioResult.class)) {
				meta.columns.put(name, field);
				meta.selectable.put(name, field);
				String hump = NameUtil.toStartHump(name);
				if (!c.nullable() || c.check().length > 0 || !"".equals(c.checkMethod())
						|| hasMethod(beanClass, "check" + hump)) {
					meta.checkColumns.put(name, c);
				}
				if (Generatorl.NONE != c.generator() || !"".equals(c.generatorMethod())
						|| !"".equals(c.generatorValue()) || hasMethod(beanClass, "generator" + hump)) {
					meta.initColumns.put(name, c);
				}
			}
		}
		meta.join = select.length() == 0 ? null : new EvvavioJoinMeta(select.toString(), join.toString());
		meta.aggJoin = aggSelect.length() == 0 ? null : new EvvavioAggJoinMeta(aggSelect.toString());
		return meta;
	}

	/** Non-static fields of the class and its superclasses, superclass fields first; a redeclared name keeps the subclass field. */
	private static Collection<Field> fields(Class<?> beanClass) {
		List<Class<?>> chain = new ArrayList<>();
		for (Class<?> c = beanClass; null != c && Object.class != c; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		Map<String, Field> fields = new LinkedHashMap<>();
		for (Class<?> c : chain) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					fields.put(field.getName(), field);
				}
			}
		}
		return fields.values();
	}

	@SuppressWarnings("unchecked")
	private static EvvavioMeta relation(Field field, Class<?> self) {
		String name = NameUtil.humpToUnderline(field.getName());
		EvvavioOne2Many o2m = field.getAnnotation(EvvavioOne2Many.class);
		if (null != o2m) {
			return new EvvavioOne2ManyMeta(name, self, elementType(field), snake(o2m.selfColumn()),
					column(o2m.targetColumn(), getTableFkColumn(self)), o2m.page(), o2m.pager(), o2m.sortby(),
					o2m.conditions(), o2m.assType());
		}
		EvvavioOne2One o2o = field.getAnnotation(EvvavioOne2One.class);
		if (null != o2o) {
			return new EvvavioOne2OneMeta(name, self, (Class<? extends BaseBean>) field.getType(),
					snake(o2o.selfColumn()), column(o2o.targetColumn(), getTableFkColumn(self)));
		}
		EvvavioMany2One m2o = field.getAnnotation(EvvavioMany2One.class);
		if (null != m2o) {
			return new EvvavioMany2OneMeta(name, self, (Class<? extends BaseBean>) field.getType(),
					column(m2o.selfColumn(), getTableFkColumn(field.getType())), snake(m2o.targetColumn()));
		}
		EvvavioMany2Many m2m = field.getAnnotation(EvvavioMany2Many.class);
		if (null != m2m) {
			Class<? extends BaseBean> target = elementType(field);
			Class<? extends BaseBean> mapping = BaseBean.class != m2m.mapping() ? m2m.mapping() : mappingBean(self, target);
			return new EvvavioMany2ManyMeta(name, self, target, mapping,
					column(m2m.selfColumn(), getTableFkColumn(self)), column(m2m.targetColumn(), getTableFkColumn(target)));
		}
		return null;
	}

	/** The registered module_self_target_mapping or module_target_self_mapping bean. */
	private static Class<? extends BaseBean> mappingBean(Class<?> self, Class<?> target) {
		String table = getEvvavioTable(self).name();
		String module = table.substring(0, table.indexOf('_') + 1);
		String s = beanName(self);
		String t = beanName(target);
		Class<? extends BaseBean> mapping = TABLE_BEANS.get(module + s + "_" + t + "_mapping");
		if (null == mapping) {
			mapping = TABLE_BEANS.get(module + t + "_" + s + "_mapping");
		}
		if (null == mapping) {
			throw new IllegalStateException(self.getName() + " 的多对多字段没有关系表 " + module + s + "_" + t + "_mapping");
		}
		return mapping;
	}

	/** The table name without its module prefix (demo_order_item -> order_item), else the snake class name. */
	private static String beanName(Class<?> beanClass) {
		EvvavioTable table = getEvvavioTable(beanClass);
		return null == table ? snake(beanClass.getSimpleName())
				: table.name().substring(table.name().indexOf('_') + 1);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends BaseBean> elementType(Field field) {
		return (Class<? extends BaseBean>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
	}

	@SuppressWarnings("unchecked")
	private static <M extends EvvavioMeta> Map<Field, M> relations(Class<?> beanClass, Class<M> type) {
		Map<Field, M> map = new LinkedHashMap<>();
		meta(beanClass).relations.forEach((field, meta) -> {
			if (meta.getClass() == type) {
				map.put(field, (M) meta);
			}
		});
		return map.isEmpty() ? null : map;
	}

	private static boolean hasMethod(Class<?> beanClass, String name) {
		try {
			beanClass.getDeclaredMethod(name);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static Map<String, String> columnSqls(Class<?> beanClass, String action) {
		String alter = "ALTER TABLE " + quote(getEvvavioTable(beanClass).name()) + action;
		Map<String, String> sqls = new LinkedHashMap<>();
		for (Field field : meta(beanClass).columns.values()) {
			sqls.put(snake(field.getName()), alter + columnSql(field));
		}
		return sqls;
	}

	/** `name` type NULL|NOT NULL COMMENT 'label'; id is varchar(64) NOT NULL. */
	private static String columnSql(Field field) {
		EvvavioColumn c = field.getAnnotation(EvvavioColumn.class);
		Class<?> type = field.getType();
		boolean id = "id".equals(field.getName());
		String sqlType = SQL_TYPES.get(type);
		if (id) {
			sqlType = "varchar(64)";
		} else if (String.class == type) {
			int length = c.length() > 0 ? c.length() : 255;
			sqlType = length > 16000 ? "longtext" : length > 2000 ? "text" : "varchar(" + length + ")";
		} else if (Date.class.isAssignableFrom(type)) {
			sqlType = "datetime";
		} else if (type.isArray() || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
			// JSONObject, JSONArray, String[]: the type handlers write JSON text
			sqlType = "json";
		} else if (null == sqlType) {
			sqlType = "varchar(255)";
		}
		return quote(snake(field.getName())) + " " + sqlType + (id || !c.nullable() ? " NOT NULL" : " NULL")
				+ " COMMENT '" + escape(c.label()) + "'";
	}

	private static Map<String, String> indexSqls(Class<?> beanClass, boolean rebuild) {
		EvvavioTable table = getEvvavioTable(beanClass);
		Map<String, String> sqls = new LinkedHashMap<>();
		for (EvvavioIndex index : table.indexes()) {
			StringJoiner columns = new StringJoiner(", ", " (", ")");
			for (String column : index.columns()) {
				columns.add(quote(snake(column)));
			}
			String name = quote(index.name());
			sqls.put(index.name(), "ALTER TABLE " + quote(table.name()) + (rebuild ? " DROP INDEX " + name + "," : "")
					+ " ADD " + (index.unique() ? "UNIQUE " : "") + "INDEX " + name + columns + " COMMENT '"
					+ escape(index.comment()) + "'");
		}
		return sqls;
	}

	private static String snake(String name) {
		return NameUtil.humpToUnderline(name);
	}

	/** The given column in snake_case, or the default when it is empty. */
	private static String column(String name, String defaultColumn) {
		return "".equals(name) ? defaultColumn : snake(name);
	}

	private static String quote(String name) {
		return "`" + name + "`";
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("'", "''");
	}
}
