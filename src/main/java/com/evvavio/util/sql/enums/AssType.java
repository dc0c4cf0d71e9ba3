package com.evvavio.util.sql.enums;

/**
 * How the extra conditions of a one-to-many relation are joined: all must hold (AND) or any (OR).
 */
public enum AssType {
	AND, OR
}
