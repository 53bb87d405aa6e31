/*
 * Drops calls whose level is below the threshold and forwards the rest, so a threshold of 2 passes
 * levels 2 and higher.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class FilterLevelLogger implements ILogger {

	private final ILogger logger;

	private final int level;

	public FilterLevelLogger(int level, ILogger logger) {
		this.level = level;
		this.logger = logger;
	}

	@Override
	public final void log(int level, String format, Throwable e,
			Object... args) {
		if (level < this.level)
			return;

		this.logger.log(level, format, e, args);
	}

}
