package com.example.Study.interFace;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of a login call: code 1 on success, 2 with the server's message in error.
 */
public interface LoginListener extends IInterface {
	/**
	 * Read error only when code is 2; it then holds the server's message.
	 */
	void onLoginUser(MessageEntity msg, int code, String error) throws RemoteException;
}
