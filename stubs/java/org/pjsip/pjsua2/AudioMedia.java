/*
 * Stand-in for the pjsua2 SWIG binding: AudioMedia, an audio port of the conference bridge (the
 * sound device's capture and playback, a call's stream, a file player). No audio flows: the bridge
 * keeps which port transmits to which, and a call's port refuses once its stream is destroyed.
 */
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

public class AudioMedia extends Media {
	private final Set<AudioMedia> sinks = new HashSet<AudioMedia>();
	boolean destroyed;

	public static AudioMedia typecastFromMedia(Media media) {
		return (AudioMedia) media;
	}

	public synchronized void startTransmit(AudioMedia sink) throws Exception {
		if (destroyed || sink.destroyed) {
			throw new Exception("startTransmit: the media port is gone");
		}
		sinks.add(sink);
	}

	public synchronized void stopTransmit(AudioMedia sink) throws Exception {
		sinks.remove(sink);
	}
}
