package com.evvavio.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * 数组工具
 */
public class ArraysUtil {

    /**
     * 返回去掉所有等于 element 的元素后的新数组；array 为 null 时返回 null
     */
    public static String[] remove(String[] array, String element) {
        if (null == array) {
            return null;
        }
        return Arrays.stream(array).filter(s -> !Objects.equals(s, element)).toArray(String[]::new);
    }
}
