/*
 * Stand-in for the pjsua2 SWIG binding: Media, a media port as returned by Call.getMedia(int).
 */
package org.pjsip.pjsua2;

public class Media {
}
