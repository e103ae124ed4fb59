package org.pelravio.dynamicload;

/**
 * Exposes the classes of the current call stack, so a utility class can find the class that
 * called it and load resources through that class's loader.
 */
public class DynamicSecurityManager extends SecurityManager {

	/**
	 * Returns the classes of the current call stack, this class first, then its caller and so on.
	 */
	public Class[] grabClassContext() {
		// getClassContext is protected in SecurityManager, so only a subclass can reach it.
		return getClassContext();
	}
}
