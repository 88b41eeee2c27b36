package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of a register call: code 1 on success, else the server's message in error.
 */
public interface RegisterListener extends IInterface {
	/**
	 * error carries the server's message whenever code is not 1.
	 */
	void onRegisterUser(MessageEntity msg, int code, String error) throws RemoteException;
}
