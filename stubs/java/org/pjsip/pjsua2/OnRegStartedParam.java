/*
 * Stand-in for the pjsua2 SWIG binding: OnRegStartedParam, passed to Account.onRegStarted when a
 * REGISTER (or un-REGISTER) leaves.
 */
package org.pjsip.pjsua2;

public class OnRegStartedParam {
}
