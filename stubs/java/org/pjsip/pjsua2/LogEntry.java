/*
 * Stand-in for the pjsua2 SWIG binding: LogEntry, one log line of the stack as handed to
 * LogWriter.write.
 */
package org.pjsip.pjsua2;

public class LogEntry {
	private final String msg;

	LogEntry(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
