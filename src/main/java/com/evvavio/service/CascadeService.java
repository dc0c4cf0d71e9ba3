/*
 * Loads and writes related beans around this table's rows, using relation metadata from
 * EvvavioBeanMetaUtil. cascadeQuery walks the one-to-many, one-to-one, many-to-one and
 * many-to-many fields in that order. For each row it asks the field's meta for a where-condition,
 * runs that condition through the target bean's service, and writes the result back into the row
 * with JsonUtil, replacing the list element. cascadesDelete, cascadesAdd and cascadesUpdate read
 * field names from a cascades array and delete, insert or replace child rows and mapping-table
 * rows. The remaining cascades are passed on to the child beans, so nesting can continue. Cascade
 * names arrive in underscore form and are turned into camel case for reflection.
 */
package com.evvavio.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvavio.exception.AppErrorException;
import com.evvavio.interfaces.IQueryWrapper;
import com.evvavio.model.BaseBean;
import com.evvavio.model.sql.AndAndConditionGroup;
import com.evvavio.model.sql.AndOrConditionGroup;
import com.evvavio.model.sql.ConditionGroup;
import com.evvavio.model.sql.EqCondition;
import com.evvavio.model.sql.WhereCondition;
import com.evvavio.util.ArraysUtil;
import com.evvavio.util.JsonUtil;
import com.evvavio.util.NameUtil;
import com.evvavio.util.ReflectUtil;
import com.evvavio.util.sql.ConditionUtil;
import com.evvavio.util.sql.EvvavioBeanMetaUtil;
import com.evvavio.util.sql.enums.AssType;
import com.evvavio.util.sql.model.EvvavioMany2ManyMeta;
import com.evvavio.util.sql.model.EvvavioMany2OneMeta;
import com.evvavio.util.sql.model.EvvavioMeta;
import com.evvavio.util.sql.model.EvvavioOne2ManyMeta;
import com.evvavio.util.sql.model.EvvavioOne2OneMeta;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* @ClassName: CascadeService
* @Description: 级联查询服务， 注入后，可以提供级联查询服务。
* @param <T>   
*/
abstract class CascadeService<T extends BaseBean> extends UnderlyingService<T>{
	
	/**
	 * Used only to warn about relation types that cascadesDelete cannot handle.
	 */
	private static final Logger log = LoggerFactory.getLogger(CascadeService.class);
	
	/***
	 * 
	 * <pre>
	 * @Title: cascadeQuery 
	 * @Description: 
	 * 								级联查询服务，负责查询关联字段的具体内容。
	 * 								
	 * @param queryResult
	 * @return List
	 * @throws
	 * </pre>
	 */
	public List cascadeQuery(List<?> queryResult,Set<String> lazysSet,String[] lazys,String[] ignores){
		
		//1. 一对多字段查询
		Map<Field, EvvavioOne2ManyMeta> one2many = EvvavioBeanMetaUtil.getOne2Many(getBeanClass());
		// A null map means the bean class has no relation of this kind. Each relation field issues
		// up to one query per row, so a list of n rows can cost n queries per field.
		if(null != one2many) 
			for(Field field : one2many.keySet()) 
				if(!isIgnore(field,ignores)) 
					queryOne2Many(one2many.get(field),queryResult ,lazysSet,lazys);
		
		//2. 一对一字段查询
		Map<Field, EvvavioOne2OneMeta> one2one = EvvavioBeanMetaUtil.getOne2One(getBeanClass());
		if(null != one2one) 
			for(Field field : one2one.keySet()) 
				if(!isIgnore(field,ignores)) 
					queryOne2One(one2one.get(field),queryResult ,lazysSet,lazys);
		
		//3. 多对一字段查询
		Map<Field, EvvavioMany2OneMeta> many2one = EvvavioBeanMetaUtil.getMany2One(getBeanClass());
		if(null != many2one) 
			for(Field field : many2one.keySet()) 
				if(!isIgnore(field,ignores)) 
					queryMany2One(many2one.get(field),queryResult ,lazysSet,lazys);
		
		//4. 多对多字段查询
		Map<Field, EvvavioMany2ManyMeta> many2many = EvvavioBeanMetaUtil.getMany2Many(getBeanClass());
		if(null != many2many) 
			for(Field field : many2many.keySet()) 
				if(!isIgnore(field,ignores)) 
					queryMany2Many(many2many.get(field),queryResult ,lazysSet,lazys);
					
		// Returns the same list it was given, with the filled rows replaced in place; the list
		// must therefore be mutable.
		return queryResult;
	}
	
	/**
	 * 
	 * <pre>
	 * @Title: isIgnore 
	 * @Description: 是否是忽略的字段
	 * @param field
	 * @param ignores
	 * @return
	 * @return: boolean
	 * </pre>
	 */
	private boolean isIgnore(Field field, String[] ignores) {
		//默认不忽略
		if(null == ignores || ignores.length == 0) {
			// With no ignores, every relation field is queried.
			return false;
		}
		// The ignores are matched against the underscore form of the field name, so callers must
		// pass names in that form.
		String name = NameUtil.humpToUnderline(field.getName());
		for(String i : ignores) {
			if(i.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * <pre>
	 * @Title: cascadeLazys 
	 * @Description: 获取级联的lazys
	 * @return String
	 * @throws
	 * </pre>
	 */
	private String[] cascadeLazys(String c,String[] lazys) {
		//如果是null，那么直接返回，没有级联的可能
		if(null == lazys) {
			// With no lazys, the nested query gets null and does no further cascading.
			return null;
		}
		//如果等于1 ，说明一个值,直接返回null，，不用考虑下去的级联
		if(lazys.length == 1) {
			// A single entry is taken to be the field now being loaded, so it returns null even if
			// that entry names a different field.
			return null;
		}
		List<String> list = new ArrayList<>();
		// Keeps every entry except the current field. For example, lazys {"roles","dept"} with c
		// "roles" gives {"dept"}, so the child query can still load its own dept relation.
		for(String i : lazys) {
			//排除本次处理的级联
			if(!c.equals(NameUtil.humpToUnderline(i))) {
				list.add(i);
			}
		}
		return list.toArray(new String[0]);
	}
	/**
	 * 
	 * <pre>
	 * @Title: queryOne2Many 
	 * @Description: 一对多级联查询
	 * @param meta
	 * @param list
	 * @return
	 * @throws
	 * </pre>
	 */
	@SuppressWarnings("unchecked")
	private List<?> queryOne2Many(EvvavioOne2ManyMeta meta,List list,Set<String> lazysSet,String[] lazys){
		for(int i = 0; i < list.size(); i ++) {
			Object item = list.get(i);
			// The meta decides, from the row's values and lazysSet, whether this field is loaded;
			// a null condition leaves the row unchanged.
			WhereCondition condition = meta.getCondition(item,lazysSet);
			if(null != condition) {
				//级联的lazys
				String[] cascadeLazys = cascadeLazys(meta.getFieldName(),lazys);
				//获取Service
				IQueryWrapper<? extends BaseBean> query = getService(meta.getTargetBean()).getQuery();
				//添加条件query
				query = query.andCondition(condition);
				//级联
				query = query.lazys(cascadeLazys);
				// -1，-1 获取所有的
				Integer page = meta.getPage();
				// Paging is applied only when both page and pager differ from -1; otherwise every
				// matching child row is loaded.
				Integer pager = meta.getPager();
				if(page != -1 && pager != -1) {
					query = query.page(page,pager);
				}
				//排序
				String sortby = meta.getSortby();
				if(null == sortby || "".equals(sortby)) {
				}else {
					// sortby is a comma list of name_direction items; the text after the last
					// underscore is the direction. For example, "create_time_desc" sorts
					// descending on "create_time".
					String[] array = sortby.split(",");
					for(String s : array) {
						s = s.trim();
						// An item with no underscore, such as "name", is sorted ascending on the
						// whole item.
						Integer endIndex = s.lastIndexOf("_");
						String sort  = null;
						String fieldName = null;
 						if(endIndex != -1) {
							sort  = s.substring(endIndex + 1).toUpperCase();
							fieldName = s.substring(0,endIndex);
						} 
 						// If the suffix is neither ASC nor DESC, the whole item is the sort
 						// column. For example, "user_name" has suffix "NAME", so it sorts
 						// ascending on "user_name".
 						if(null != sort && ("ASC".equals(sort) || "DESC".equals(sort))) {
 							if(null != sort && null != fieldName  && "ASC".equals(sort)) {
		 						query.sortbyAsc(fieldName);
		 					}else if(null != sort && null != fieldName  &&  "DESC".equals(sort)) {
		 						query.sortbyDesc(fieldName);
		 					}else {
		 						query.sortbyAsc(s);
		 					}
 						}else {
 							query.sortbyAsc(s);
 						}
					}
				}
				//其他的条件查询
				String[] conditions = meta.getConditions();
				AssType assType = meta.getAssType();
				if(null != conditions && conditions.length > 0) {
					ConditionGroup conditionGroup = null;
					// AssType AND builds an AndAndConditionGroup and OR builds an
					// AndOrConditionGroup; either group is then ANDed onto the relation condition.
					if(AssType.AND.equals(assType)) {
						conditionGroup = new AndAndConditionGroup();
					}else if(AssType.OR.equals(assType)){
						conditionGroup = new AndOrConditionGroup();
					}
					for(String c : conditions) {
						// Each entry is split at its first '='. For example, "status=1" gives name
						// "status" and value "1", and any later '=' stays in the value. An entry
						// without '=' makes substring throw.
						Integer index = c.indexOf("=");
						String name = c.substring(0,index).trim();
						String value = c.substring(index + 1);
						WhereCondition w = ConditionUtil.getUrlCondition(name,value);
						conditionGroup.addCondition(w);
					}
					query.andConditionGroup(conditionGroup);
				}
				
				// Only a non-empty result changes the row; with no children the field keeps its
				// previous value.
				List<? extends BaseBean> v = query.list();
				if(null != v && v.size() > 0) {
					//获取字段
					String fieldName = NameUtil.underlineToHump(meta.getFieldName());
					Field field = ReflectUtil.getField(meta.getSelfBean(), fieldName);
					//集合字段设置列表，否则设置第一个
					if(ReflectUtil.isExtendsClass(field.getType(), Collection.class)) {
						item = JsonUtil.setValue(item, NameUtil.underlineToHump(meta.getFieldName()), v);
					}else {
						item = JsonUtil.setValue(item, NameUtil.underlineToHump(meta.getFieldName()), v.get(0));
					}
					
					// JsonUtil.setValue returns the item, and that returned item is what goes back
					// into the list.
					list.set(i, item);
				}
			} 
		}
		return list;
	}
	
	/**
	 * 
	 * <pre>
	 * @Title: queryOne2One 
	 * @Description: 一对一级联查询
	 * @param meta
	 * @param list
	 * @param lazysSet
	 * @param lazys
	 * @return
	 * @throws
	 * </pre>
	 */
	@SuppressWarnings("unchecked")
	private List<?> queryOne2One(EvvavioOne2OneMeta meta,List list,Set<String> lazysSet,String[] lazys){
		for(int i = 0; i < list.size(); i ++) {
			Object item = list.get(i);
			WhereCondition condition = meta.getCondition(item,lazysSet);
			if(null != condition) {
				//级联的lazys
				String[] cascadeLazys = cascadeLazys(meta.getFieldName(),lazys);
				// One-to-one uses only the meta's condition and the pruned lazys, with no paging,
				// sorting or extra conditions, and keeps the single row from one().
				BaseBean v = getService(meta.getTargetBean()).getQuery().andCondition(condition).lazys(cascadeLazys).one();
				if(null != v) {
					item = JsonUtil.setValue(item, NameUtil.underlineToHump(meta.getFieldName()), v);
					list.set(i, item);
				}
			} 
		}
		return list;
	}
	
	/**
	 * 
	 * <pre>
	 * @Title: queryMany2One 
	 * @Description: 多对一字段级联查询
	 * @param meta
	 * @param list
	 * @param lazysSet
	 * @param lazys
	 * @return
	 * @throws
	 * </pre>
	 */
	@SuppressWarnings("unchecked")
	private List<?> queryMany2One(EvvavioMany2OneMeta meta, List list, Set<String> lazysSet, String[] lazys) {
		for(int i = 0; i < list.size(); i ++) {
			Object item = list.get(i);
			WhereCondition condition = meta.getCondition(item,lazysSet);
			if(null != condition) {
				//级联的lazys
				String[] cascadeLazys = cascadeLazys(meta.getFieldName(),lazys);
				// Built the same way as the one-to-one query; a null result leaves the row as it
				// was.
				BaseBean v = getService(meta.getTargetBean()).getQuery().andCondition(condition).lazys(cascadeLazys).one();
				if(null != v) {
					item = JsonUtil.setValue(item, NameUtil.underlineToHump(meta.getFieldName()), v);
					list.set(i, item);
				}
			} 
		}
		return list;
	}

	/**
	 * 
	 * <pre>
	 * @Title: queryMany2Many 
	 * @Description: 多对多字段级联查询
	 * @param meta
	 * @param list
	 * @param lazysSet
	 * @param lazys
	 * @return
	 * @throws
	 * </pre>
	 */
	@SuppressWarnings("unchecked")
	private List<?> queryMany2Many(EvvavioMany2ManyMeta meta,List list,Set<String> lazysSet,String[] lazys){
		for(int i = 0; i < list.size(); i ++) {
			Object item = list.get(i);
			// This condition comes from the meta's getQuery instead of getCondition.
			WhereCondition condition = meta.getQuery(item,lazysSet);
			if(null != condition) {
				//级联的lazys
				String[] cascadeLazys = cascadeLazys(meta.getFieldName(),lazys);
				List<? extends BaseBean> v = getService(meta.getTargetBean()).getQuery().andCondition(condition).lazys(cascadeLazys).list();
				// Only a null result is skipped, so an empty list is still written to the field.
				if(null != v) {
					item = JsonUtil.setValue(item, NameUtil.underlineToHump(meta.getFieldName()), v);
					list.set(i, item);
				}
			} 
		}
		return list;
	}
	
	/**
	 * 
	 * <pre>
	 * @Title: cascadesDelete 
	 * @Description: 级联删除
	 * @param ids
	 * @param cascades
	 * @return void
	 * @throws
	 * </pre>
	 */
 	@SuppressWarnings("unchecked")
 	protected <S extends BaseBean> void cascadesDelete( List<String> ids, String[] cascades) {
 		
 		//级联时，当前bean对应的值 注意：这里使用的是map下划线
 		String fk = EvvavioBeanMetaUtil.getTableFkColumn(this.getBeanClass());
 		//进行级联循环遍历处理 
 		if(null != ids && ids.size() > 0) {
 			//对于每个id，进行直接子集删除
 			for(String id : ids) {
 				//循环注入的字段
 				for(String fieldName : cascades) {
 					// For every id and every cascade name, this builds a template child bean whose
 					// link column holds the id and passes it to deleteBy with the matching
 					// equality condition. Cascade names not found as fields are looked up as null.
 					Field  field = ReflectUtil.getField(getBeanClass(), NameUtil.underlineToHump(fieldName));
 					EvvavioMeta meta = EvvavioBeanMetaUtil.getFieldEvvavioMeta(field);
 					if(null != meta) {
 						// The type is matched by exact class, so a subclass of one of these meta
 						// types falls into the unsupported branch.
 						Class<?> metaType = meta.getClass();
 						//默认需要删除的类
						Class<S> baseTargetBean = null;
 						S s = null;
 						WhereCondition condition = null;
 						//多对多
 						if(EvvavioMany2ManyMeta.class == metaType) {
 							//获取中间类型的Class
 							baseTargetBean = (Class<S>) meta.getMappingBean();
 							String selfColumn = meta.getSelfColumn();
 							String selfColumnValue = id;
 							try {
								// newInstance needs an accessible no-argument constructor; if it
								// fails, the exception is printed and s stays null.
								s =  baseTargetBean.newInstance();
							} catch (InstantiationException | IllegalAccessException e) {
								e.printStackTrace();
							}
 							//设置付值
 							s = (S) JsonUtil.setValue(s, selfColumn, selfColumnValue);
 							//设置cascades
 							s.setCascades(cascades);
 							// Many-to-many deletes only the mapping rows whose self column equals
 							// the id; the target rows stay in place.
 							condition = new EqCondition(selfColumn,selfColumnValue);
 						}else if(EvvavioOne2ManyMeta.class == metaType) {
 							//一对多
 							baseTargetBean = ReflectUtil.getCollectActualTypeClass(field);
 							try {
								s =  baseTargetBean.newInstance();
							} catch (InstantiationException | IllegalAccessException e) {
								e.printStackTrace();
							}
 							// One-to-many removes the children of the collection's element type
 							// whose foreign-key column (this table's fk column) equals the id.
 							s = (S) JsonUtil.setValue(s, fk, id);
 							s.setCascades(cascades);
 							condition = new EqCondition(fk, id);
 						}else if(EvvavioOne2OneMeta.class == metaType) {
 							//一对一
 							if(ReflectUtil.isExtendsClass(meta.getTargetBean(), BaseBean.class)) {
 								// One-to-one is handled only when the target extends BaseBean, and
 								// it deletes by the same fk column.
 								baseTargetBean = (Class<S>) meta.getTargetBean();
 									try {
 										s =  baseTargetBean.newInstance();
 									} catch (InstantiationException | IllegalAccessException e) {
 										e.printStackTrace();
 									}
 									s = (S) JsonUtil.setValue(s, fk, id);
 									s.setCascades(cascades);
 									condition = new EqCondition(fk, id);
 							}
 						}else {
 							//其他的暂时不考虑
							log.warn("级联删除字段:" + fieldName + " 关联类型不支持");
 							// The unsupported field is skipped, and the loop moves on to the next
 							// cascade name.
 							continue;
 						} 
 						// The full cascades array travels on the template bean, so the child
 						// service gets the same list.
 						getService(baseTargetBean).deleteBy(condition, s); 
 					} 	
 				}
 			}
 		}
 	}
 	
 	/**
 	 * Inserts the related values held on the bean's cascade fields and returns the bean with the
 	 * saved children set back on it. The id is used only for many-to-many mapping rows.
 	 */
 	@SuppressWarnings("unchecked")
	protected <S extends BaseBean> T cascadesAdd( String id, T bean) {
 		String[] cascades = bean.getCascades();
		if(null != cascades && cascades.length > 0) {
			// The first pass collects the cascade names that exist as fields on this bean class.
			List<Field> fields = new ArrayList<Field>();
			Set<String> remove = new HashSet<>();
			for(String fieldName : cascades ) {
					Field  field = ReflectUtil.getField(getBeanClass(), NameUtil.underlineToHump(fieldName));
					if(null != field) {
						fields.add(field);
						remove.add(fieldName);
						//从级联注入中将当前注解移除，实现了递归注解
					}
			}
			// Those names are taken out of the array that children receive, so a child does not
			// cascade back through the same fields; the names that were not found stay in it.
			for(String i : remove) {
				cascades = ArraysUtil.remove(cascades, i);
			}
			for(Field field : fields) {
				Class<?> targetBean = field.getType(); 
				EvvavioMeta meta = EvvavioBeanMetaUtil.getFieldEvvavioMeta(field);
				if(null == meta) {
					// A listed field with no relation annotation stops the whole add with this
					// exception.
					throw new AppErrorException("无法级联添加" + field.getName() + ", 字段上没有关联注解 ");
				}
				// sc and tc are the camel-case self and target columns. sv is the bean's current
				// self-column value, which children copy into their target column.
				String sc = NameUtil.underlineToHump(meta.getSelfColumn());
				String tc = NameUtil.underlineToHump(meta.getTargetColumn());
				Object sv = JsonUtil.getValue(bean,sc);
				// A mapping bean means many-to-many: one mapping row is inserted per element,
				// linking the id to the element's "id", and the target rows themselves are not
				// inserted.
				Class<? extends BaseBean> mappingBean =	meta.getMappingBean();
				// 添加中间表
				if(null != mappingBean) {
					Class<S> baseMappingBean = (Class<S>) mappingBean;
  					Object obj = JsonUtil.getValue(bean,field.getName());
					if(null != obj) {
						JSONArray array = JsonUtil.toJSONArray(obj);
 						if(null != array && array.size() > 0) {
							for ( int i = 0; i < array.size(); i ++) {
								JSONObject json = array.getJSONObject(i);
								// 中间表的两列分别存本行 id 与目标行 id（同 cascadesUpdate）
								String tv = json.getString("id");
								JSONObject mappingJson = new JSONObject();
	 							mappingJson.put(sc, id);
 								mappingJson.put(tc,tv);
 								 
 								S s = JsonUtil.toBean(mappingJson, baseMappingBean);
 								getService(baseMappingBean).add(null, s);
							}
						}
					}
					// The many-to-many field is left as it was and not replaced with saved beans.
					continue;
				}
 				//添加
				if(ReflectUtil.isExtendsClass(targetBean, BaseBean.class)) {
					Class<S> baseTargetBean = (Class<S>) targetBean;
 					Object obj = JsonUtil.getValue(bean,field.getName());
					if(null != obj) {
						// When the self value is already known, it is copied into the child's
						// target column before the child is inserted.
						if(null != sv) {
							//json
							JSONObject json = JsonUtil.toJSON(obj);
							json.put(tc, sv);
							//one
							S s = JsonUtil.toBean(json, baseTargetBean);
							s.setCascades(cascades);
							getService(baseTargetBean).add(null, s);
							//set 
							bean = (T) JsonUtil.setValue(bean, field.getName(), s); 
						}else {
							//json
							JSONObject json = JsonUtil.toJSON(obj);
							//one
							S s = JsonUtil.toBean(json, baseTargetBean);
							s.setCascades(cascades);
							// In this branch the bean lacks its self value, so the child is
							// inserted first and its target column is copied back into the bean's
							// self column.
							getService(baseTargetBean).add(null, s);
							//set
							JsonUtil.setValue(bean, sc, JsonUtil.getValue(s, tc));
							//update
							
							Class<T> beanClass = (Class<T>) bean.getClass();
							// Cascades are cleared before the update, so the update carries none,
							// and the bean is returned with cascades set to null.
							bean.setCascades(null);
							getService(beanClass).update(bean);
							
							// The saved child replaces the raw value on the field, so callers see
							// the child as inserted.
							bean = (T)JsonUtil.setValue(bean, field.getName(), s);
							
						}
					}
				}else {
					//获取泛型类型
					targetBean = ReflectUtil.getCollectActualTypeClass(field);
					// A field that is not a BaseBean is treated as a collection, and its element
					// type becomes the child class.
					Class<S> baseTargetBean = (Class<S>) targetBean;
					//通过bean获取到的值
 					Object obj = JsonUtil.getValue(bean,field.getName());
					if(null != obj) {
						JSONArray array = JsonUtil.toJSONArray(obj); 
						if(null != array && array.size() > 0) {
							List<S> list  = new ArrayList<S>();
							for ( int i = 0; i < array.size(); i ++) {
								JSONObject json = array.getJSONObject(i);
  								// Every element gets the same sv in its target column, linking all
  								// children to this bean.
  								json.put(tc,sv);
 								//转化为bean
								S s = JsonUtil.toBean(json, baseTargetBean);
								s.setCascades(cascades);
								getService(baseTargetBean).add(null, s);
 								list.add(s);
							}
							//list 重新set 到原有的bean上
							bean =  (T) JsonUtil.setValue(bean, field.getName(), list);
						}
					}
				}
			}
		}
		return bean;
 	}
 	
 	/**
 	 * Replaces the children of every row matched by the update's conditions. total is the caller's
 	 * affected-row count, and nothing happens unless it is positive and the bean carries cascades.
 	 */
 	@SuppressWarnings("unchecked")
 	protected <S extends BaseBean> T cascadesUpdate( List<WhereCondition> conditions,T bean,Integer total) {
 		if(null != bean) {
 			String[] cascades = bean.getCascades();
 			if(null != total && total > 0) {
 				if(null != cascades && cascades.length > 0) {
 					//	当前表 bean
 					String fk = EvvavioBeanMetaUtil.getTableFkColumn(this.getBeanClass());
					//获取到 conditions 对应的id
 					List<String> ids = getService(getBeanClass()).getQuery().andConditions(conditions).listValue("id",String.class);
 					if(null != ids && ids.size() > 0) {
						//对于每个id，进行直接子集删除
 						for(String id : ids) { 
 							for(String fieldName : cascades) {
								Field  field = ReflectUtil.getField(getBeanClass(), NameUtil.underlineToHump(fieldName));
 								EvvavioMeta meta = EvvavioBeanMetaUtil.getFieldEvvavioMeta(field);
 								if(null != meta) {
 									// Cascade names without a relation annotation are skipped
 									// here, instead of raising an error as in cascadesAdd.
 									Class<? extends BaseBean> mappingBean =	meta.getMappingBean();
 									// 添加中间表 many to many
 									if(null != mappingBean) {
 										// Many-to-many is replace-all: the id's mapping rows are
 										// deleted, then one row is added per element "id".
 										Class<S> baseMappingBean = (Class<S>) mappingBean;
 										String targetColumn = NameUtil.underlineToHump(meta.getTargetColumn());
 										String selfColumn = NameUtil.underlineToHump(meta.getSelfColumn());
										Object obj = JsonUtil.getValue(bean, field.getName());
										if(null != obj) {
											JSONArray array = JsonUtil.toJSONArray(obj);
					 						// An empty or missing array leaves the existing
					 						// mapping rows untouched.
					 						if(null != array && array.size() > 0) {
					 							String selfColumnValue = id;
					 							//这里，先删除，再添加
												S s = null;
												try {
													s =  baseMappingBean.newInstance();
												} catch (InstantiationException | IllegalAccessException e) {
													e.printStackTrace();
												}
												getService(baseMappingBean).deleteBy(new EqCondition(selfColumn,selfColumnValue), s);
					 							//添加关联
												for(int i = 0; i < array.size(); i ++) {
													JSONObject json = array.getJSONObject(i);
													String targetColumnValue = json.getString("id");
													JSONObject mappingJson = new JSONObject();
						 							mappingJson.put(selfColumn, selfColumnValue);
					 								mappingJson.put(targetColumn,targetColumnValue);
					 								s = JsonUtil.toBean(mappingJson, baseMappingBean);
					 								getService(baseMappingBean).add(null, s);
												}
					 							
					 						}
										}
 									}else {
 										//一对多，一对一，多对一（添加获编辑）
 										if(null != field) {
 											//获取字段类型
 	 										Class<?> targetBean = field.getType();
 	 	 									// A single child field is replaced: existing children
 	 	 									// with fk equal to the id are deleted, then the new
 	 	 									// child is inserted with that fk.
 	 	 									if(ReflectUtil.isExtendsClass(targetBean, BaseBean.class)) {
 	 	 										//单个实体字段
 	 	 										Class<S> baseTargetBean = (Class<S>) targetBean;
 	 												Object obj = JsonUtil.getValue(bean,field.getName());
 	 	 											if(null != obj) {
		 	 										//json
													JSONObject json = JsonUtil.toJSON(obj);
													// The key is written in fk's underscore form here,
													// while the collection branch writes the camel-case
													// form.
													json.put(fk, id);
												//one
													S s = JsonUtil.toBean(json, baseTargetBean);
	 	 											//过滤
													s.setCascades(ArraysUtil.remove(cascades, fieldName));
	 	 	 										//获取原有的删除 
													getService(baseTargetBean).deleteBy(new EqCondition(fk,id),s);
													//添加
	 	 											getService(baseTargetBean).add(null, s);
	 	 											//set 
													bean = (T)JsonUtil.setValue(bean, field.getName(), s);
	 	 											}
	 	 	 									}else { 
	 	 	 										//实体集合字段
	 	 	 										//获取泛型类型
	 	 	 	 									targetBean = ReflectUtil.getCollectActualTypeClass(field);
	 	 											Class<S> baseTargetBean = (Class<S>) targetBean;
 	      											Object obj = JsonUtil.getValue(bean,field.getName());
	  												if(null != obj) {
	  													JSONArray array = JsonUtil.toJSONArray(obj);
	  													List<S> list = new ArrayList<S>();
	  													S s = null;
	  													try {
	 														s =  baseTargetBean.newInstance();
	 													} catch (InstantiationException | IllegalAccessException e) {
	 														e.printStackTrace();
	 													}
	  													//先删除，再添加
	  													getService(baseTargetBean).deleteBy(new EqCondition(fk,id), s);
	  													// All children with this fk are deleted first, then
	  													// each element is inserted. With several ids, the
	  													// bean ends up holding the list written for the last
	  													// id.
	  													for(int i = 0; i < array.size(); i ++) {
															JSONObject json = array.getJSONObject(i);
															// Every element is pointed at the current id before
															// it becomes a bean.
															json.put(NameUtil.underlineToHump(fk),id);
														 	//转化为bean
															s = JsonUtil.toBean(json, baseTargetBean);
									 						
															// The child's cascades are the parent's minus this
															// field, so the child does not cascade back into it.
															s.setCascades(ArraysUtil.remove(cascades, fieldName));
 															//添加字段
 															s = getService(baseTargetBean).add(null, s);

					 										list.add(s);
														}
														// The saved children, as returned by add, replace
														// the raw collection on the bean.
														bean =  (T) JsonUtil.setValue(bean, field.getName(), list);
													}
	 	 	 									}
 										}
 									} 	 
 								}
 							}
 						}
 					}
 				}
			}
 		}
 		// A null bean, a non-positive total or empty cascades return the bean unchanged.
 		return bean;
 	}
}
