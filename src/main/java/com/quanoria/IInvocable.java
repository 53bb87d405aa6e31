/*
 * Declares calls dispatched by method name, returning an Object or throwing. Nested Method holds
 * name constants, a wrapper that prints any exception and returns null instead, and a helper that
 * always throws for an unsupported name.
 */
package com.quanoria;

public interface IInvocable {

	public Object invoke(String methodName, Object... args) throws Exception;

	// Internal Classes

	static class Method {

		public final static String CONFIGURE = "configure";
		public final static String GET_METHODS = "getMethods";
		public final static String GET_EXECUTION_TIME = "getExecutionTime";

		public static Object invoke(IInvocable methodHandler,
				String methodName, Object... args) {
			try {
				return methodHandler.invoke(methodName, args);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		public static Object throwMethodIsNotSupported(String methodName)
				throws Exception {
			throw new Exception("Method '" + methodName
					+ "' is not supported");
		}

		protected Method() {
		}

	}

}
