/*
 * Stand-in for the pjsua2 SWIG binding: EpConfig, the settings Endpoint.libInit takes (user agent
 * and logging).
 */
package org.pjsip.pjsua2;

public class EpConfig {
	private final UaConfig uaConfig = new UaConfig();
	private final LogConfig logConfig = new LogConfig();

	public UaConfig getUaConfig() {
		return uaConfig;
	}

	public LogConfig getLogConfig() {
		return logConfig;
	}
}
