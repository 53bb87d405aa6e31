/*
 * Discards every call, for places that need a logger but no output.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class EmptyLogger implements ILogger {

	public EmptyLogger() {
	}

	@Override
	public final void log(int level, String format, Throwable e,
			Object... args) {
	}

}
