/*
 * Pairs an encrypted seed string with a fid value. Both are set through the constructor and can be
 * replaced by the setters.
 */
package com.zaldatia.data.beans;

public class EncryptionSeedResponse {
	private String encryptedSeed;
	private String fid;

	public EncryptionSeedResponse(String encryptedSeed, String fid) {
		setEncryptedSeed(encryptedSeed);
		setFid(fid);
	}

	public void setEncryptedSeed(String encryptedSeed) {
		this.encryptedSeed = encryptedSeed;
	}

	public String getEncryptedSeed() {
		return encryptedSeed;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFid() {
		return fid;
	}

}
