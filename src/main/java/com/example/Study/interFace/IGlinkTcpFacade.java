/*
 * Declares the calls that GlinkTcpService offers the app through its binder, each reporting its
 * result to the listener passed in rather than by return value. Stub is a local Binder, so the
 * binder handed to a bound client is the service object itself.
 */
package com.example.Study.interFace;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * What GlinkTcpService offers the app through its binder. The app and the service share one
 * process, so the Stub is a local Binder and asInterface hands back the service's own object.
 */
public interface IGlinkTcpFacade extends IInterface {

	/**
	 * Sends msg to gDevice; the outcome comes back through listener.
	 */
	void sendMsg(GDevice gDevice, MessageEntity msg, SendPipeListener listener) throws RemoteException;

	void onUpdateDevice(String mac, String oldpwd, String newpwd, UpdatePwdDeviceListener updatelistener)
			throws RemoteException;

	/**
	 * Reports whether the service's cloud link is up now.
	 */
	boolean isServiceConnected() throws RemoteException;

	void deviceRelationBind(String macA, String macB, boolean isBind, DeviceRelationBindListener listener)
			throws RemoteException;

	void registerUser(String user, String pwd, RegisterListener registerlistener) throws RemoteException;

	void loginUser(String user, String pwd, LoginListener loginlistener) throws RemoteException;

	void getBindDeviceList(GetBindDeviceListListener getBindDeviceListener) throws RemoteException;

	void unBindDevice(String deviceMac, UnBindDeviceListener unBindDeviceListener) throws RemoteException;

	void subDevice(String deviceMac, SubDeviceListener subDeviceListener) throws RemoteException;

	void queryDeviceState(List<GDevice> deviceList, QueryDeviceStateListener onQueryDeviceState)
			throws RemoteException;

	/**
	 * Opens the TCP link; stopTcpConnect closes it.
	 */
	void startTcpConnect() throws RemoteException;

	void stopTcpConnect() throws RemoteException;

	abstract class Stub extends Binder implements IGlinkTcpFacade {

		/**
		 * Gives null for any binder that is not an IGlinkTcpFacade, such as a proxy from another
		 * process.
		 */
		public static IGlinkTcpFacade asInterface(IBinder binder) {
			return binder instanceof IGlinkTcpFacade ? (IGlinkTcpFacade) binder : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
