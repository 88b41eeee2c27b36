/*
 * Gives tests one object that implements every callback interface the cloud agent answers through,
 * so it can be passed to any request and waited on with awaitCode(). Each callback first stores
 * its extras, such as the device list, error text or error code, then answer() writes the code
 * last. The code is volatile and is the only field polled, so once awaitCode() sees it the earlier
 * writes are visible too. One instance holds one answer and a later callback overwrites it, which
 * is why the login loop makes a fresh one per request.
 */
package com.example.Study;

import android.os.IBinder;

import com.example.Study.interFace.AddDeviceServerListener;
import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.interFace.UpdatePwdDeviceListener;

import java.util.List;

/** Test helper: one listener of every kind that records the answer it gets. */
public class Listeners implements RegisterListener, LoginListener, GetBindDeviceListListener,
		QueryDeviceStateListener, SubDeviceListener, UnBindDeviceListener, DeviceRelationBindListener,
		AddDeviceServerListener, UpdatePwdDeviceListener {
	/**
	 * Null means no answer yet; it is set only through answer().
	 */
	public volatile Integer code;
	public String error;
	public int errorCode;
	public List<GDevice> devices;

	/** Waits for the answer and gives its code. */
	public int awaitCode() {
		// The wait ends as soon as any callback has run; the returned value is that callback's
		// code.
		CloudLink.await(() -> code != null);
		return code;
	}

	private void answer(int code, String error) {
		// The error is written before the volatile code so that a reader who sees the code also
		// sees the matching error.
		this.error = error;
		this.code = code;
	}

	public IBinder asBinder() {
		return null;
	}

	public void onRegisterUser(MessageEntity msg, int code, String error) {
		answer(code, error);
	}

	public void onLoginUser(MessageEntity msg, int code, String error) {
		answer(code, error);
	}

	public void onGetBindDeviceList(List<GDevice> list, int code) {
		devices = list;
		answer(code, null);
	}

	public void onQueryDeviceState(List<GDevice> list, int code) {
		devices = list;
		answer(code, null);
	}

	public void onSubDevice(String mac, int code, int errorCode) {
		this.errorCode = errorCode;
		answer(code, null);
	}

	public void onUnBindDevice(String mac, int code) {
		answer(code, null);
	}

	public void onDeviceRelationBind(int code, String msg) {
		answer(code, msg);
	}

	public void onAddDevice(String mac, int code, String error) {
		answer(code, error);
	}

	public void onUpdatePwdDevice(String mac, int code, String error) {
		answer(code, error);
	}
}
