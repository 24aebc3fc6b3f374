/*
 * Stand-in for the pjsua2 SWIG binding: OnCallTsxStateParam, passed to Call.onCallTsxState when a
 * response to the call's INVITE arrives (its status code is then the call's user data).
 */
package org.pjsip.pjsua2;

public class OnCallTsxStateParam {
}
