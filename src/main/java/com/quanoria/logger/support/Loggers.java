package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

public final class Loggers {

	private Loggers() {
	}

	public static ILogger createNullLogger() {
		return new EmptyLogger();
	}

	/**
	 * A thread-safe logger to System.out that drops messages below minLevel and stamps each
	 * line with the date and, where given, the tag.
	 */
	public static ILogger createSoLogger(int minLevel, String tag) {
		ILogger logger = new DateTimeLogger(new PrintStreamLogger(System.out));
		if (tag != null)
			logger = new ClassLogger(tag, logger);
		return new SyncLogger(new FilterLevelLogger(minLevel, logger));
	}

}
