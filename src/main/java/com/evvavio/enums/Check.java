package com.evvavio.enums;

/**
 * 字段校验（@EvvavioColumn 的 check，与 express、msg 按下标一一对应），由 CheckUtil.checkAddField 执行
 */
public enum Check {
    /** 非空白：字符串不能为空串或只有空白，集合、数组不能为空 */
    NOT_BLANK,
    /** 正则：值的文本须整体匹配 express 中的正则表达式 */
    REGEX,
    /** 长度：express 为 "最小,最大"（任一端可空），值的文本长度须在其间 */
    LENGTH,
    /** 范围：express 为 "最小,最大"（任一端可空），值须是数字且在其间（含两端） */
    RANGE,
    /** 数字：值须是数字或数字文本 */
    NUMBER,
    /** 邮箱地址 */
    EMAIL,
    /** 手机号：11 位，1 开头 */
    MOBILE
}
