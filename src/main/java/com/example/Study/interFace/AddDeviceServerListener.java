package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of adding a device to the server: code 1 on success, with the server's message.
 */
public interface AddDeviceServerListener extends IInterface {
	/**
	 * errorCode is a String holding the server's message, not a numeric code.
	 */
	void onAddDevice(String deviceMac, int code, String errorCode) throws RemoteException;
}
