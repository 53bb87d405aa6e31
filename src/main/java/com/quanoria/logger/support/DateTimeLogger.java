/*
 * Puts the current time, formatted by the given DateFormat, and a space before each format string,
 * then delegates. The one-argument constructor uses the default locale's short date and medium
 * time style.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.text.DateFormat;
import java.util.Date;

public final class DateTimeLogger implements ILogger {

	private final DateFormat dateFormat;

	private final ILogger logger;

	public DateTimeLogger(ILogger logger) {
		this(DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.MEDIUM), logger);
	}

	public DateTimeLogger(DateFormat dateFormat, ILogger logger) {
		this.dateFormat = dateFormat;
		this.logger = logger;
	}

	@Override
	public final void log(int level, String format, Throwable e,
			Object... args) {
		this.logger.log(level, this.dateFormat.format(new Date()) + " "
				+ format, e, args);
	}

}
