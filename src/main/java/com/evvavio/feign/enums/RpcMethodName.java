/*
 * Constants sent by name as RpcBody.methodName; JoyaFeignService picks one for each call.
 */
package com.evvavio.feign.enums;

/**
 * 远程调用方法名：RpcBody.methodName，须与所调的 rpc 接口对应（见 RpcController）
 */
public enum RpcMethodName {
    add, delete, deleteBy, update, getOne, getTotal, getList, queryTotal, queryList,
    excuteUpdate, excuteDelete, excuteInsert, excuteSelect
}
