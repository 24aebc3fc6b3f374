/*
 * Stand-in for the pjsua2 SWIG binding: LogConfig, where the stack writes its log (a LogWriter) and
 * up to which level (1 error ... 5 trace).
 */
package org.pjsip.pjsua2;

public class LogConfig {
	LogWriter writer;
	long level = 4;

	public void setWriter(LogWriter writer) {
		this.writer = writer;
	}

	public void setLevel(long level) {
		this.level = level;
	}
}
