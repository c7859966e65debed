/*
 * Switches off the Bluetooth adapter given at construction each time it is run.
 */
package synovia.services;

import android.bluetooth.BluetoothAdapter;

import de.dortetia.synovia.SynoVia;

public class BluetoothDisabler implements Runnable {

	public final BluetoothAdapter mBtAdapter;

	public BluetoothDisabler(SynoVia track, BluetoothAdapter mBtAdapter) {
		this.mBtAdapter = mBtAdapter;
	}
	
	@Override
	public void run() {
		mBtAdapter.disable();
	}

}
