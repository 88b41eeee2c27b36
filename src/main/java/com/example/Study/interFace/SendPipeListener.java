package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Result of sending data to a device: code 0 when it was sent.
 */
public interface SendPipeListener extends IInterface {
	/**
	 * The LAN path reports -1 with the exception text on failure.
	 */
	void onSendLocalPipeData(MessageEntity msg, int code, String error) throws RemoteException;
}
