package com.evvavio;

/**
 * 注意事项：
 * 	1.所有实体类提供get、set方法，另重写equals
 * 		New个实体的时候 记得给一个默认值
 * 	 	避免出现json空值传参，空值引起的空指针（NullPointException）
 * 	 2.对于大数据类型提供 bigDecimal
 * 	 3.由于转json【fastjson】和取数用了 record 所以插入数据对于可为空字段 null值直接插值null 但request序列化会因null值转换报错故禁止写入实体进行序列化 需要自定义json
 * 	 4.mybatis
 * 	 5.代码规范：
 *    a.类注释，方法注释【update /obsete/invoke】
 *    b.由于原提供的工具类存在异常报错 可能部分代码未存在解决方案 仅解决方案 异常可运行不捕获
 *    c.代码风格{ 1.名字不得随意写 如：configApi 2.变量不得随意写名字 变量全写 代表变量 get set对应变量 3.源代码文件名称与源代码文件包含的主类的名称一致 4.参照官方示例}
 *    {命名规范：Pascal Case：由一串没有空格的大写字母组成，每个单词首字母都大写 Camel Case：由一串没有空格的单词组成，除第一个字母外每个字母首字母大写。 ,
 * 6.404 等级需部署sp-entity 以及api接口【 最好的存放位置 为controller 】
	7.变量注释
 */
public class ReadMe {
	/**
	 * These methods carry notes only inside comment blocks and have no statements, so calling any
	 * of them does nothing.
	 */
	public void doc() {
		/**
		 * 事务回滚
		 */
	}
	public void auxiliaryApi() {
		/**
		 * 配置Api：目前已经可以支持　制定分发数据的数量 暂停或开启应用需要拼接api
		 * sp-entity
		 * 
		 * 基础层api： 1.配置Api[ analysis] 
		 */
	}
	public void beanApi() {
		/**
		 * 实体Api：ApiRecord（以后都用这个）
		 * bean_dispatcherS，bean_dispatcherT
		 */
	}
	
	public void mappingApi() {
		/**
		 * 映射Api：ApiRecordExtendMapper
		 */
	}
	
	public void serviceApi() {
		/**
		 * 服务层Api：ApiExtendService
		 * 保存、更新、删除、分页、获取应用log
		 */
	}
	
	/**
	 * Empty like the note methods above, and without even a note.
	 */
	public void other() {
	}
	
	public void version() {
	}
}
