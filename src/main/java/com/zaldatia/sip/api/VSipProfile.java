package com.zaldatia.sip.api;

/**
 * The SIP account SipService registers through VSipManager: user name and password (the digest
 * credentials), the SIP server and its port, and the network conditions it was built for.
 */
public class VSipProfile {
	private String username;
	private String password;
	private String server;
	private int port;
	private boolean callingOnEdge;
	private boolean wifiCalling;
	private String userAgent;

	public VSipProfile(String username, String password, String server, int port,
			boolean callingOnEdge, boolean wifiCalling, String userAgent) {
		this.username = username;
		this.password = password;
		this.server = server;
		this.port = port;
		this.callingOnEdge = callingOnEdge;
		this.wifiCalling = wifiCalling;
		this.userAgent = userAgent;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getServer() {
		return server;
	}

	public int getPort() {
		return port;
	}
}
