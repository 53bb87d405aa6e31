package com.quanoria.logger;

public interface ILogger {

	/**
	 * Printed before each message, indexed by level: 0 debug, 1 info, 2 warn, 3 error.
	 */
	public static final String[] LEVEL = { "[DEBUG] ", "[INFO] ", "[WARN] ", "[ERROR] " };

	public void log(int level, String format, Throwable e, Object... args);

}
