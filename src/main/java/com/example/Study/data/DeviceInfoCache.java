/*
 * A device row held in memory, along with runtime fields the table does not store. These are the
 * online state, a GDevice handle and two counters. It is Serializable, so screens pass the whole
 * object in intents, and the receiver gets a copy.
 */
package com.example.Study.data;

import com.example.Study.interFace.GDevice;

import java.io.Serializable;

/**
 * A device stored in DeviceInfo, with its online state and the counters the screens keep.
 */
public class DeviceInfoCache implements Serializable {
	/**
	 * A fixed version id, so a serialized copy reads back into the same class.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a String, although the DeviceInfo table's ID column is an integer.
	 */
	private String id;
	private String name;
	private String pwd;
	private String mac;
	private String type;
	/**
	 * Starts at 2 rather than the int default of 0 until setOnLine changes it.
	 */
	private int onLine = 2;
	/**
	 * Runtime link to the matching cloud device; it is not one of the DeviceInfo columns.
	 */
	private GDevice gDevice;
	/**
	 * Both counters start at 0, and no setter in this class changes them.
	 */
	private int sendCount;
	private int returnCount;

	public DeviceInfoCache(String id, String name, String pwd, String mac, String type) {
		this.id = id;
		this.name = name;
		this.pwd = pwd;
		this.mac = mac;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getMac() {
		return mac;
	}

	public String getType() {
		return type;
	}

	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	public GDevice getGDevice() {
		return gDevice;
	}

	public void setGDevice(GDevice gDevice) {
		this.gDevice = gDevice;
	}

	public int getSendCount() {
		return sendCount;
	}

	public int getReturnCount() {
		return returnCount;
	}
}
