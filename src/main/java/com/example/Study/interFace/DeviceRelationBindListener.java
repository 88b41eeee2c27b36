package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of a relation bind or unbind between two modules: code 1 on success.
 */
public interface DeviceRelationBindListener extends IInterface {
	/**
	 * Serves both bind and unbind; the caller's isBind says which one was asked.
	 */
	void onDeviceRelationBind(int code, String msg) throws RemoteException;
}
