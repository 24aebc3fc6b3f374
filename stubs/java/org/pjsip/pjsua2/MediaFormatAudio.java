/*
 * Stand-in for the pjsua2 SWIG binding: MediaFormatAudio, an audio format (id, type, channel count)
 * as given to AudDevManager.setExtFormat.
 */
package org.pjsip.pjsua2;

public class MediaFormatAudio {
	long id;
	pjmedia_type type = pjmedia_type.PJMEDIA_TYPE_AUDIO;
	private long channelCount;

	public void setId(long id) {
		this.id = id;
	}

	public void setType(pjmedia_type type) {
		this.type = type;
	}

	public void setChannelCount(long channelCount) {
		this.channelCount = channelCount;
	}

	public long getChannelCount() {
		return channelCount;
	}
}
