/*
 * Implements the Bluetooth wrapper with no behavior: init, toggling, register and unregister do
 * nothing, and both queries report false.
 */
package com.zaldatia.utils.bluetooth;

import android.content.Context;

import com.zaldatia.service.MediaManager;

public class BluetoothUtils3 extends BluetoothWrapper {

    @Override
	public void init(Context context, MediaManager mediaMgr)
    {

    }
	
	@Override
	public void setBluetoothOn(boolean OnStatus) {

    }

	@Override
	public boolean isBluetoothOn()
    {
		return false;
	}

	@Override
	public boolean canBluetooth()
    {
		// Reports Bluetooth as unavailable, matching isBluetoothOn returning false.
		return false;
	}

    @Override
    public void register()
    {
    }

    @Override
    public void unregister()
    {
    }

}
