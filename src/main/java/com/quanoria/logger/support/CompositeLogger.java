/*
 * Fans each call out to every logger in the given array, in array order; the array is kept by
 * reference, so later changes to it take effect.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class CompositeLogger implements ILogger {

	private final ILogger[] loggers;

	public CompositeLogger(ILogger[] loggers) {
		this.loggers = loggers;
	}

	@Override
	public final void log(int level, String format, Throwable e,
			Object... args) {
		for (ILogger l : this.loggers)
			l.log(level, format, e, args);
	}

}
