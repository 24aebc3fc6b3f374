/*
 * Stand-in for the pjsua2 SWIG binding: LogWriter, the application's receiver of the stack's log
 * lines (set with LogConfig.setWriter).
 */
package org.pjsip.pjsua2;

public abstract class LogWriter {
	public abstract void write(LogEntry entry);
}
