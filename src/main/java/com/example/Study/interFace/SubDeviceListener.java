package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of a subscribe: code 1 on success; errorCode 119 for a device the server does not know.
 */
public interface SubDeviceListener extends IInterface {
	/**
	 * errorCode is an int here, unlike the String errors of the other listeners.
	 */
	void onSubDevice(String deviceMac, int code, int errorCode) throws RemoteException;
}
