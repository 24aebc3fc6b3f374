package com.zaldatia.data.beans;

/**
 * Credentials for CheckUserVerificationStatusTask, which sends them as "uname" and "passwd".
 */
public class LoginRequest {
	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
