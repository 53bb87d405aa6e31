package com.quanoria.io;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public final class ByteBufferUtils {

	/**
	 * Returns quietly for null or heap buffers, and ignores any reflection failure, so the native
	 * memory may then stay allocated.
	 */
	public static void closeDirectBuffer(ByteBuffer bb) {
		if (bb == null)
			return;

		if (bb.isDirect() == false)
			return;

		// frees the native memory through the buffer's cleaner, via reflection
		try {
			Method cleaner = bb.getClass().getMethod("cleaner");
			cleaner.setAccessible(true);

			Method clean = Class.forName("sun.misc.Cleaner").getMethod("clean");
			clean.setAccessible(true);

			// invoke chain
			clean.invoke(cleaner.invoke(bb));
		} catch (Exception e) {
			// ignored
		}
	}

	private ByteBufferUtils() {
	}

}
