package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of a device password change: code 1 on success.
 */
public interface UpdatePwdDeviceListener extends IInterface {
	/**
	 * deviceMac names the device whose password change this answers.
	 */
	void onUpdatePwdDevice(String deviceMac, int code, String error) throws RemoteException;
}
