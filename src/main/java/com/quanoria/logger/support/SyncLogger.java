/*
 * Locks this wrapper around each call, so threads sharing it reach the wrapped logger one at a
 * time.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class SyncLogger implements ILogger {

	private final ILogger logger;

	public SyncLogger(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public synchronized final void log(int level, String format, Throwable e,
			Object... args) {
		this.logger.log(level, format, e, args);
	}

}
