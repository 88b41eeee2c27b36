package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of an unbind: code 1 on success.
 */
public interface UnBindDeviceListener extends IInterface {
	/**
	 * deviceMac tells the caller which unbind this answer belongs to.
	 */
	void onUnBindDevice(String deviceMac, int code) throws RemoteException;
}
