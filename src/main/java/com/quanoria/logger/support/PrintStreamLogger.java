/*
 * Writes one line per call: the LEVEL entry for the level, the format string, then the arguments
 * after a space joined by commas, so "x" with 1 and 2 prints "x 1, 2"; the format string is not
 * used as a pattern.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.io.PrintStream;

public final class PrintStreamLogger implements ILogger {

	private final PrintStream out;

	public PrintStreamLogger() {
		this(System.out);
	}

	public PrintStreamLogger(PrintStream out) {
		this.out = out;
	}

	@Override
	public final void log(int level, String format, Throwable e,
			Object... args) {
		this.out.print(LEVEL[level]);
		this.out.print(format);

		if (args.length > 0) {
			this.out.print(" ");

			for (int i = 0, n = args.length; i < n; ++i) {
				this.out.print(args[i]);
				if (i < n - 1)
					this.out.print(", ");
			}
		}

		this.out.println();

		if (e != null)
			synchronized (this.out) {
				this.out.println(e);

				StackTraceElement[] stackTrace = e.getStackTrace();
				for (int i = 0, n = Math.min(3, stackTrace.length); i < n; ++i) {
					this.out.print("\tat ");
					this.out.print(stackTrace[i]);
					this.out.println();
				}
			}

		this.out.flush();
	}

}
