package com.evvavio.model.web;

/**
 * 区间条件参数 (@Frame)。
 */
public class TimeFrame {
}
