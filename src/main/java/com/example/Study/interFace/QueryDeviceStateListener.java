package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Device states: code 1 with each device's status set, -2 when the request failed.
 */
public interface QueryDeviceStateListener extends IInterface {
	/**
	 * Each device's status is meaningful only when code is 1.
	 */
	void onQueryDeviceState(List<GDevice> gGeviceList, int code) throws RemoteException;
}
