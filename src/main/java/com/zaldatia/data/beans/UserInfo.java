package com.zaldatia.data.beans;

/**
 * The signed-in user's credentials, as PhoenixPreference.getUserInfo reads them from the
 * preferences "userName" and "password".
 */
public class UserInfo {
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
