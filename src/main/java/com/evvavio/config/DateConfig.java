/*
 * Declares an empty class with no members or annotations.
 */
package com.evvavio.config;

public class DateConfig {
}
