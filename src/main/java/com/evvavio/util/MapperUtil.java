/*
 * Normalizes the query parameters handed to the generic mapper: condition columns and operators,
 * join definitions, group-by items, output-column maps, sort items, paging bounds and lazy-load
 * field names. Names are validated against NAME or AGG and converted to snake_case through
 * NameUtil.humpToUnderline. Conditions and joins are rewritten in place and throw
 * AppErrorException on the first invalid entry, while group-by, alias, sort and lazy inputs
 * silently drop invalid entries. Output maps and sort items are further limited to columns whose
 * camelCase name is a field of the entity class, looked up with ReflectUtil.getField.
 */
package com.evvavio.util;

import com.evvavio.exception.AppErrorException;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.LeftJoinCondition;
import com.evvavio.model.sql.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 调用 IBaseMapper 前对查询参数的规范化。mapper XML 把这里输出的列名、别名、排序直接拼入 SQL，
 * 所以它们只能是列名（字母、数字、下划线，转为 snake_case）或 函数(列) 形式的聚合表达式。
 */
public class MapperUtil {

	/** 列名、别名 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]+");

	/** 聚合表达式 函数(列)，与 QueryWrapper.groupby 接受的函数一致 */
	private static final Pattern AGG = Pattern.compile("(?i)(count|avg|sum|min|max|json_arrayagg)\\(\\s*([A-Za-z0-9_]+)\\s*\\)");

	/** mapper XML 支持的运算符 */
	private static final Set<String> SYMBOLS = new HashSet<>(Arrays.asList("=", "<>", ">", ">=", "<", "<=", "LIKE",
			"NOT LIKE", "IN", "NOT IN", "BETWEEN", "NOT BETWEEN", "IS NULL", "IS NOT NULL", "FIND_IN_SET"));

	public static String underlineToHump(String name) {
		return NameUtil.underlineToHump(name);
	}

	/**
	 * 就地规范条件: filed 转为 snake_case 列名（或 函数(列)，用于 having），symbol 转为大写；
	 * 列名或运算符不合法时抛出 AppErrorException。null 原样返回。
	 */
	public static List<WhereCondition> fixedConditionList(List<WhereCondition> conditions) {
		if (null != conditions) {
			for (WhereCondition c : conditions) {
				// A null entry is skipped rather than rejected.
				if (null == c) {
					continue;
				}
				// fixColumn also accepts aggregate form, so a HAVING condition on "COUNT(deptId)"
				// becomes "count(dept_id)".
				String filed = fixColumn(c.getFiled());
				// Trims, collapses inner whitespace and upper-cases, so " not   like " becomes
				// "NOT LIKE"; a null symbol stays null and fails the set lookup below.
				String symbol = null == c.getSymbol() ? null : c.getSymbol().trim().replaceAll("\\s+", " ").toUpperCase();
				if (null == filed || !SYMBOLS.contains(symbol)) {
					// The message quotes the caller's original values, not the normalized ones.
					throw new AppErrorException("无效的查询条件: " + c.getFiled() + " " + c.getSymbol());
				}
				c.setFiled(filed);
				c.setSymbol(symbol);
			}
		}
		return conditions;
	}

	/**
	 * 就地规范每组的条件（同 fixedConditionList）。列名不按实体字段校验，关联查询输出的列也可作条件。
	 */
	public static List<ConditionGroup> fixedConditionGroup(Class<?> beanClass, List<ConditionGroup> groups) {
		if (null != groups) {
			for (ConditionGroup group : groups) {
				if (null != group) {
					// Each group's list is rewritten in place; null groups are skipped.
					fixedConditionList(group.getConditions());
				}
			}
		}
		return groups;
	}

	/**
	 * 就地规范显式关联: 表名、别名（为空时取表名）、关联列、输出列名转为 snake_case，不合法时抛出 AppErrorException
	 */
	public static List<LeftJoinCondition> fixedLeftJoinCondition(List<LeftJoinCondition> joins) {
		if (null != joins) {
			for (LeftJoinCondition j : joins) {
				String table = fixName(j.getTable());
				// A missing alias defaults to the normalized table name, e.g. table "sysDept" with
				// no alias gets alias "sys_dept".
				String alias = null == j.getAlias() ? table : fixName(j.getAlias());
				String joinColumn = fixName(j.getJoinColumn());
				String column = fixName(j.getColumn());
				if (null == table || null == alias || null == joinColumn || null == column) {
					throw new AppErrorException("无效的关联条件: " + j);
				}
				// A fresh map is built, so two keys that normalize to the same column, such as
				// "deptName" and "dept_name", collapse into one with the later value winning.
				Map<String, String> columns = new LinkedHashMap<>();
				if (null != j.getColumns()) {
					for (Map.Entry<String, String> e : j.getColumns().entrySet()) {
						String c = fixName(e.getKey());
						// A null output name falls back to the normalized column name.
						String name = null == e.getValue() ? c : fixName(e.getValue());
						if (null == c || null == name) {
							throw new AppErrorException("无效的关联列: " + e.getKey() + " " + e.getValue());
						}
						columns.put(c, name);
					}
				}
				// Setters run only after every check on this join has passed, so a failing join is
				// left untouched, though earlier joins in the list are already rewritten.
				j.setTable(table);
				j.setAlias(alias);
				j.setJoinColumn(joinColumn);
				j.setColumn(column);
				j.setColumns(columns);
			}
		}
		return joins;
	}

	/**
	 * 分组字段或聚合函数: 转为 snake_case 列名或 函数(列)，去重，丢弃不合法的项
	 */
	public static List<String> fixedGroupby(List<String> groupby) {
		if (null == groupby) {
			return null;
		}
		// The LinkedHashSet removes duplicates while keeping first-seen order, e.g. ["deptId",
		// "dept_id", "COUNT(id)"] gives ["dept_id", "count(id)"].
		Set<String> result = new LinkedHashSet<>();
		for (String g : groupby) {
			String column = fixColumn(g);
			if (null != column) {
				result.add(column);
			}
		}
		return new ArrayList<>(result);
	}

	/**
	 * 查询列: 返回 列名(snake_case) -> 输出名，只含实体字段；为 null 时查询全部列。
	 * aliasMap 非空时取其中的项（键为字段名或列名，值为输出名）；否则取 filters 中的字段，输出名即列名。
	 */
	public static Map<String, String> fixedAliasMap(Class<?> beanClass, Map<String, String> aliasMap, Set<String> filters) {
		Map<String, String> result = new LinkedHashMap<>();
		if (null != aliasMap && !aliasMap.isEmpty()) {
			for (Map.Entry<String, String> e : aliasMap.entrySet()) {
				// The key may be a field or a column name, since fixBeanColumn converts it back to
				// camelCase to find the entity field.
				String column = fixBeanColumn(beanClass, e.getKey());
				// The output name must match NAME and is kept as given after trimming, not
				// converted to snake_case.
				if (null != column && null != e.getValue() && NAME.matcher(e.getValue().trim()).matches()) {
					result.put(column, e.getValue().trim());
				}
			}
		} else if (null != filters) {
			for (String f : filters) {
				String column = fixBeanColumn(beanClass, f);
				if (null != column) {
					result.put(column, column);
				}
			}
		}
		// An empty result is returned as null, which the caller reads as "query all columns".
		return result.isEmpty() ? null : result;
	}

	/**
	 * 分组查询的列: 有分组或聚合时返回 分组列 -> 输出名（取 aliasMap 中的别名，否则为列名），
	 * 加上 聚合表达式 -> 输出名（取 groupAlias "f(c) AS name"，否则为 c_f）；aliasMap 中其他的列不再查询。
	 * 没有分组与聚合时原样返回 aliasMap。
	 */
	public static Map<String, String> fixedAliasMap(Map<String, String> aliasMap, String[] groupby, String[] aggfun, String[] groupAlias) {
		// Only when all three are null is aliasMap returned unchanged; empty arrays still take the
		// grouping path and can yield an empty map.
		if (null == groupby && null == aggfun && null == groupAlias) {
			return aliasMap;
		}
		Map<String, String> result = new LinkedHashMap<>();
		if (null != groupby) {
			for (String g : groupby) {
				String column = fixColumn(g);
				if (null != column) {
					// aliasMap is looked up by the normalized column, so its keys must already be
					// snake_case, as the other overload produces.
					result.put(column, null != aliasMap && aliasMap.containsKey(column) ? aliasMap.get(column) : column);
				}
			}
		}
		if (null != aggfun) {
			for (String a : aggfun) {
				// A null entry is matched against the empty string, so it never matches and is
				// skipped.
				Matcher m = AGG.matcher(null == a ? "" : a.trim());
				if (m.matches()) {
					// "SUM(salaryAmount)" becomes key "sum(salary_amount)" with output name
					// "salary_amount_sum".
					result.put(fixColumn(a), NameUtil.humpToUnderline(m.group(2)) + "_" + m.group(1).toLowerCase());
				}
			}
		}
		if (null != groupAlias) {
			for (String ga : groupAlias) {
				// The split is case-insensitive, so "max(age) as oldest" gives ["max(age)",
				// "oldest"]; an entry without AS yields one part and is skipped.
				String[] p = null == ga ? new String[0] : ga.trim().split("(?i)\\s+AS\\s+");
				if (p.length == 2 && AGG.matcher(p[0].trim()).matches() && NAME.matcher(p[1].trim()).matches()) {
					// groupAlias runs after aggfun, so an explicit name replaces the default c_f
					// name for the same expression while keeping its first position in the map.
					result.put(fixColumn(p[0]), p[1].trim());
				}
			}
		}
		return result;
	}

	/**
	 * 排序: 每项为 "列 ASC" 或 "列 DESC"（列为 snake_case 实体字段，或 函数(列)），丢弃不能对应的项
	 */
	public static String[] fixedSortby(Class<?> beanClass, String[] sortby) {
		if (null == sortby) {
			return null;
		}
		List<String> result = new ArrayList<>();
		for (String s : sortby) {
			String f = fixedSortby(beanClass, s);
			// The single-item overload returns "" rather than null on every rejection, so the
			// empty check is enough to drop rejected items.
			if (!f.isEmpty()) {
				result.add(f);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * 排序: 接受 f_desc、f_asc、"f DESC"、"f ASC" 与 f（升序），f 为字段名、列名或 函数(字段)；
	 * 返回 "列 DESC" / "列 ASC"，不是实体字段时返回空串。重复调用结果不变。
	 */
	public static String fixedSortby(Class<?> beanClass, String sortby) {
		if (null == sortby) {
			return "";
		}
		String s = sortby.trim();
		String upper = s.toUpperCase();
		String direction = "ASC";
		// The check is on the upper-cased copy, and " DESC" and "_DESC" are both five characters,
		// so "createTime_desc" and "createTime DESC" both strip to "createTime".
		if (upper.endsWith(" DESC") || upper.endsWith("_DESC")) {
			direction = "DESC";
			s = s.substring(0, s.length() - 5);
		} else if (upper.endsWith(" ASC") || upper.endsWith("_ASC")) {
			s = s.substring(0, s.length() - 4);
		}
		// Anything still holding spaces or other characters after the suffix is removed fails
		// here, e.g. "a.b DESC".
		String column = fixColumn(s);
		if (null == column) {
			return "";
		}
		Matcher m = AGG.matcher(column);
		// For an aggregate, the inner column is what must be an entity field.
		String field = m.matches() ? m.group(2) : column;
		// The snake_case column is converted back to camelCase for the field lookup, e.g.
		// "create_time" is checked as field createTime.
		if (null == ReflectUtil.getField(beanClass, NameUtil.underlineToHump(field))) {
			return "";
		}
		// Returns e.g. "create_time DESC"; fed back in, it strips and rebuilds to the same text.
		return column + " " + direction;
	}

	/**
	 * 分页起始行（含）: page 从 0 开始，pager 为每页条数；page 为 null 或负数、pager 为 null 或不大于 0 时不分页，返回 null
	 */
	public static Integer fixedStartIndex(Integer page, Integer pager) {
		// Page 2 with 20 per page starts at row 40; page 0 starts at 0.
		return isPaging(page, pager) ? page * pager : null;
	}

	/**
	 * 分页结束行（不含）: (page + 1) * pager；不分页时返回 null。XML 取 LIMIT startIndex, endIndex - startIndex
	 */
	public static Integer fixedEndIndex(Integer page, Integer pager) {
		// Page 2 with 20 per page ends at 60, so the XML reads LIMIT 40, 20.
		return isPaging(page, pager) ? (page + 1) * pager : null;
	}

	/**
	 * 延迟加载字段: 每项按原样与 snake_case 各放一份；null 时为空集合
	 */
	public static Set<String> fixedLazys(String[] lazys) {
		Set<String> result = new HashSet<>();
		if (null != lazys) {
			for (String l : lazys) {
				// Null and blank entries are skipped.
				if (null != l && !l.trim().isEmpty()) {
					result.add(l.trim());
					// "deptList" adds both "deptList" and "dept_list", so a lookup by either form
					// hits; an already snake_case name adds a single entry.
					result.add(NameUtil.humpToUnderline(l.trim()));
				}
			}
		}
		return result;
	}

	private static boolean isPaging(Integer page, Integer pager) {
		// Page 0 is a valid first page, while a pager of 0 turns paging off.
		return null != page && page >= 0 && null != pager && pager > 0;
	}

	/** 名称转为 snake_case；不合法时返回 null */
	private static String fixName(String name) {
		// NAME rejects dots, spaces and quotes, so qualified names such as "t.dept_id" return
		// null.
		return null != name && NAME.matcher(name.trim()).matches() ? NameUtil.humpToUnderline(name.trim()) : null;
	}

	/** 列名或聚合表达式转为 snake_case（聚合函数名小写）；不合法时返回 null */
	private static String fixColumn(String name) {
		if (null == name) {
			return null;
		}
		Matcher m = AGG.matcher(name.trim());
		if (m.matches()) {
			// Whitespace inside the parentheses is allowed by AGG and dropped here, so "COUNT(
			// deptId )" gives "count(dept_id)".
			return m.group(1).toLowerCase() + "(" + NameUtil.humpToUnderline(m.group(2)) + ")";
		}
		return fixName(name);
	}

	/** 实体字段（字段名或列名）对应的列名；不是实体字段时返回 null */
	private static String fixBeanColumn(Class<?> beanClass, String name) {
		String column = fixName(name);
		return null != column && null != ReflectUtil.getField(beanClass, NameUtil.underlineToHump(column)) ? column : null;
	}
}
