/*
 * Stand-in for the pjsua2 SWIG binding: OnCallStateParam, passed to Call.onCallState; the state
 * itself is read with Call.getInfo().
 */
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
