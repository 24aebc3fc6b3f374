/*
 * Stand-in for the pjsua2 SWIG binding: OnCallMediaStateParam, passed to Call.onCallMediaState; the
 * media state is read with Call.getInfo().getMedia().
 */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
