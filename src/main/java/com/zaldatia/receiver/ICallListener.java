/*
 * Callbacks for starting call, verification and call-options screens; the call and call-options
 * callbacks take a callFrom flag.
 */
package com.zaldatia.receiver;

public interface ICallListener {

    void fireCallIntent(boolean callFrom);

    public void fireVerificationIntent();

    public void fireCallOptionsIntent(boolean callFrom);
}
