package com.evvavio.model.web;

/**
 * 时段条件参数 (@Period)。
 */
public class TimePeriod {
}
