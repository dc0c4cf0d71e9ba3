/*
 * Runs ad-hoc SELECT text through MyBatis by registering each distinct pair of SQL and result type
 * as a mapped statement on first use and reusing its id afterwards. selectList copies the
 * parameters, may append a LIMIT clause, then looks up the statement id and runs it; selectOne
 * runs selectList and keeps the first row.
 */
package com.evvavio.service.mybatis;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 执行配置的查询 SQL: 参数写作 #{name}，值取自 params，每行映射为 type（为空时 JSONObject）。
 * params 中 page（从 0 开始）与 pager（每页条数）都是数字时，追加 LIMIT page*pager, pager。
 * 每个不同的 SQL 文本与结果类型注册一个 MappedStatement，通过 mysqlSqlSessionTemplate 执行。
 */
@Service
public class MybatisSqlService {

	/**
	 * Prefix for the generated statement ids, keeping them apart from the ids of other mappers in
	 * the same Configuration.
	 */
	private static final String NAMESPACE = MybatisSqlService.class.getName();

	@Autowired(required = false)
	@Qualifier("mysqlSqlSessionTemplate")
	private SqlSessionTemplate sqlSessionTemplate;

	/** 结果类型 + SQL 文本 -> 语句 id */
	private final Map<String, String> statementIds = new ConcurrentHashMap<>();

	/**
	 * Gives each new statement a distinct number; ids are never reused, even for different SQL.
	 */
	private final AtomicInteger counter = new AtomicInteger();

	public <X> List<X> selectList(String sql, Map<String, Object> params, Class<X> type) {
		// Copies params so the paging keys added below do not leak into the caller's map.
		Map<String, Object> map = new HashMap<>();
		if (null != params) {
			map.putAll(params);
		}
		Object page = map.get("page");
		Object pager = map.get("pager");
		// Paging applies only when both values are numbers, page is at least 0 and pager is
		// positive; page 2 with pager 20 gives offset 40 and 20 rows.
		if (page instanceof Number && pager instanceof Number && ((Number) page).intValue() >= 0 && ((Number) pager).intValue() > 0) {
			map.put("_pageOffset", ((Number) page).intValue() * ((Number) pager).intValue());
			map.put("_pageRows", ((Number) pager).intValue());
			// The limit values are bound as parameters, so every page shares one SQL text and
			// therefore one registered statement.
			sql = sql + " LIMIT #{_pageOffset}, #{_pageRows}";
		}
		// A null type means rows come back as JSONObject.
		return sqlSessionTemplate.selectList(getStatementId(sql, null == type ? JSONObject.class : type), map);
	}

	public <X> X selectOne(String sql, Map<String, Object> params, Class<X> type) {
		List<X> list = selectList(sql, params, type);
		// All rows are fetched; only the first is returned, or null when there are none.
		return null == list || list.isEmpty() ? null : list.get(0);
	}

	private String getStatementId(String sql, Class<?> type) {
		// The key joins the type name and the SQL with a newline; computeIfAbsent registers the
		// statement only once per key, even with concurrent callers.
		return statementIds.computeIfAbsent(type.getName() + "\n" + sql, key -> {
			Configuration configuration = sqlSessionTemplate.getConfiguration();
			String id = NAMESPACE + ".select" + counter.incrementAndGet();
			// The default scripting language parses the SQL with Map as the parameter type, so
			// #{name} placeholders bind from the map.
			SqlSource sqlSource = configuration.getDefaultScriptingLanguageInstance().createSqlSource(configuration, sql, Map.class);
			// The inline result map lists no column mappings, so filling the type depends on
			// MyBatis automatic mapping.
			ResultMap resultMap = new ResultMap.Builder(configuration, id + "-Inline", type, new ArrayList<>()).build();
			configuration.addMappedStatement(new MappedStatement.Builder(configuration, id, sqlSource, SqlCommandType.SELECT)
					.resultMaps(Collections.singletonList(resultMap)).build());
			return id;
		});
	}
}
