/*
 * Hands each call to the executor as a task calling the wrapped logger, so timing and thread of
 * output depend on the executor; an inline executor logs before returning.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.util.concurrent.Executor;

public final class ExecutorLogger implements ILogger {

	private final ILogger logger;

	private final Executor executor;

	public ExecutorLogger(Executor executor, ILogger logger) {
		this.executor = executor;
		this.logger = logger;
	}

	@Override
	public final void log(final int level, final String format,
			final Throwable t, final Object... args) {
		this.executor.execute(new Runnable() {

			@Override
			public final void run() {
				logger.log(level, format, t, args);
			}

		});
	}

}
