package com.example.Study.interFace;

import java.io.Serializable;

/**
 * A device as the cloud server knows it: MAC, password and the state it reports.
 */
public class GDevice implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Fields start empty rather than null, so getters return null only after a setter stored one.
	 */
	private String macAdress = "";
	private String devicePswd = "";
	/**
	 * -1 means no state reported yet; a device state query fills it in.
	 */
	private int deviceStatus = -1;

	public String getMacAdress() {
		return macAdress;
	}

	public void setMacAdress(String macAdress) {
		this.macAdress = macAdress;
	}

	public String getDevicePswd() {
		return devicePswd;
	}

	public void setDevicePswd(String devicePswd) {
		this.devicePswd = devicePswd;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}
}
