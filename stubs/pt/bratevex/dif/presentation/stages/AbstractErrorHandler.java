/*
 * Stand-in for the maker's presentation library, which can't be had: only the member that the
 * identity-manager modules call.
 */
package pt.bratevex.dif.presentation.stages;

public abstract class AbstractErrorHandler {

	/**
	 * Returns the first throwable of the given class in the cause chain of exception, or null.
	 */
	public static Throwable getExceptionWithinStack(Class<? extends Throwable> exceptionClass, Throwable exception) {
		for (Throwable current = exception; current != null; current = current.getCause()) {
			if (exceptionClass.isInstance(current)) {
				return current;
			}
		}
		return null;
	}
}
