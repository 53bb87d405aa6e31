/*
 * Wraps another logger and puts the class name in brackets before each format string, so "started"
 * from Foo arrives as " [Foo] started"; level, throwable and arguments pass through unchanged.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class ClassLogger implements ILogger {

	private final String prefix;

	private final ILogger logger;

	public ClassLogger(String classSimpleName, ILogger logger) {
		this.prefix = " [" + classSimpleName + "] ";
		this.logger = logger;
	}

	@Override
	public final void log(int level, String format, Throwable e,
			Object... args) {
		this.logger.log(level, prefix + format, e, args);
	}

}
