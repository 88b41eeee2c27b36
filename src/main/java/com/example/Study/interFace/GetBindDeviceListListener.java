package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The user's bound devices: code 1 with the list, 2 on failure.
 */
public interface GetBindDeviceListListener extends IInterface {
	/**
	 * Read gDeviceList only when code is 1; only then does it carry the bound devices.
	 */
	void onGetBindDeviceList(List<GDevice> gDeviceList, int code) throws RemoteException;
}
