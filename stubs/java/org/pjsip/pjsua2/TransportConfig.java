/*
 * Stand-in for the pjsua2 SWIG binding: TransportConfig, the local port of a SIP transport.
 */
package org.pjsip.pjsua2;

public class TransportConfig {
	long port;

	public void setPort(long port) {
		this.port = port;
	}
}
