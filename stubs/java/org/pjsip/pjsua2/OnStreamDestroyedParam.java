/*
 * Stand-in for the pjsua2 SWIG binding: OnStreamDestroyedParam, passed to Call.onStreamDestroyed
 * when a call's audio stream is torn down.
 */
package org.pjsip.pjsua2;

public class OnStreamDestroyedParam {
}
