/*
 * Limits repeated throwables: each is matched against remembered fingerprints of its top three
 * stack frames; a new one is remembered and logged, a known one only on every 64th repeat, and
 * calls without a throwable always pass.
 */
package com.quanoria.logger.support;

import com.quanoria.logger.ILogger;

import java.util.ArrayList;
import java.util.List;

public final class ExcessiveThrowableSuppressionLogger implements ILogger {

	private final ILogger logger;

	private List<StackFingerprint> recent = new ArrayList<>();

	public ExcessiveThrowableSuppressionLogger(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public final void log(int level, String format, Throwable t,
			Object... args) {
		if (t != null) {
			boolean unique = true, log = true;

			for (StackFingerprint sf : recent)
				if (sf.equals(t)) {
					unique = false;
					// Incremented before masking, so repeats 64, 128 and so on pass: at count 64,
					// 64 & 63 is 0.
					log = (++sf.count & 63) == 0;
					break;
				}

			if (unique)
				recent.add(new StackFingerprint(t));

			if (log == false)
				return;
		}

		this.logger.log(level, format, t, args);
	}

	/*package*/final class StackFingerprint {

		private final StackTraceElement[] trace;

		public int count = 0;

		public StackFingerprint(Throwable t) {
			this.trace = t.getStackTrace();
		}

		@Override
		public final boolean equals(Object obj) {
			// Takes the Throwable itself and compares at most three frames over the shorter trace,
			// so an empty trace matches any fingerprint.
			StackTraceElement[] trace = ((Throwable) obj).getStackTrace();

			boolean equals = true;

			for (int i = 0, l = Math
					.min(3, Math.min(this.trace.length, trace.length)); i < l; ++i)
				if (this.trace[i].equals(trace[i]) == false) {
					equals = false;
					break;
				}

			return equals;
		}

	}

}
