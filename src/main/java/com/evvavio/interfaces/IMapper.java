package com.evvavio.interfaces;

/**
 * 数据对象 Mapper。
 *
 * @param <T> 对象类型
 */
public interface IMapper<T> extends IExcuteMapper {
}
