package org.pelravio.logging;

/**
 * 
 * Receives LogEntry objects through the
 * <code>absorbLogEntry</code> method.
 * 
 */
public interface LogBean
{
	/**
	 * Called once for each LogEntry handed to the bean.
	 */
	public void absorbLogEntry(LogEntry logEntry);
}
