/*
 * Stand-in for the pjsua2 SWIG binding: AudioMediaPlayer, a port that plays a WAV file into the
 * bridge. Nothing is heard; createPlayer fails as the native player does when the file cannot be
 * read.
 */
package org.pjsip.pjsua2;

import java.io.File;

public class AudioMediaPlayer extends AudioMedia {
	String fileName;
	long options;

	public void createPlayer(String fileName) throws Exception {
		createPlayer(fileName, 0);
	}

	public void createPlayer(String fileName, long options) throws Exception {
		if (!new File(fileName).canRead()) {
			throw new Exception("createPlayer: cannot read " + fileName);
		}
		this.fileName = fileName;
		this.options = options;
	}

	/**
	 * The end-of-file callback of the binding. Its default answer, true, keeps the player as it is
	 * (looping, or stopped after one pass with PJMEDIA_FILE_NO_LOOP).
	 */
	public boolean onEof() {
		return true;
	}
}
