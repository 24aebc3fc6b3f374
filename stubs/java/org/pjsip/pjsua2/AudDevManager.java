/*
 * Stand-in for the pjsua2 SWIG binding: AudDevManager, the sound device of Endpoint. There is no
 * device: it offers the capture and playback ports and keeps the input volume, output route and
 * extended format it is given.
 */
package org.pjsip.pjsua2;

public class AudDevManager {
	private final AudioMedia captureDevMedia = new AudioMedia();
	private final AudioMedia playbackDevMedia = new AudioMedia();
	long inputVolume = 100;
	pjmedia_aud_dev_route outputRoute = pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_DEFAULT;
	private MediaFormatAudio extFormat = new MediaFormatAudio();

	public AudioMedia getCaptureDevMedia() throws Exception {
		return captureDevMedia;
	}

	public AudioMedia getPlaybackDevMedia() throws Exception {
		return playbackDevMedia;
	}

	public long getInputVolume() throws Exception {
		return inputVolume;
	}

	public void setInputVolume(long volume) throws Exception {
		inputVolume = volume;
	}

	public void setOutputRoute(pjmedia_aud_dev_route route) throws Exception {
		outputRoute = route;
	}

	public void setExtFormat(MediaFormatAudio format, boolean keep) throws Exception {
		extFormat = format;
	}

	public MediaFormatAudio getExtFormat() throws Exception {
		return extFormat;
	}
}
