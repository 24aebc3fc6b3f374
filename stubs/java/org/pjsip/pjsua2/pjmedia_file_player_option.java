/*
 * Stand-in for the pjsua2 SWIG binding: pjmedia_file_player_option, the options of
 * AudioMediaPlayer.createPlayer (NO_LOOP plays the file once).
 */
package org.pjsip.pjsua2;

public enum pjmedia_file_player_option {
	PJMEDIA_FILE_NO_LOOP(1);

	private final int value;

	pjmedia_file_player_option(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
