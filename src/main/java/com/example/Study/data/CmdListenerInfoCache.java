/*
 * An auto-reply listener, as a mutable holder. The id is the table's key; the list screen creates
 * entries with -1 before they are stored, then reads them back with the real id. Only the state
 * can change after construction.
 */
package com.example.Study.data;

/**
 * An auto-reply listener: when received data matches listenerData, sendData is sent back.
 */
public class CmdListenerInfoCache {
	/**
	 * -1 for an entry not yet stored; the stored row's id after it is read back.
	 */
	private int id;
	/**
	 * CmdListenerActivity stores new entries as "LISTENER_STATE_OPEN".
	 */
	private String listenerState;
	private String name;
	/**
	 * Hex digits without spaces, checked as whole byte pairs before saving.
	 */
	private String listenerData;
	private String sendData;

	public CmdListenerInfoCache(int id, String listenerState, String name, String listenerData, String sendData) {
		this.id = id;
		this.listenerState = listenerState;
		this.name = name;
		this.listenerData = listenerData;
		this.sendData = sendData;
	}

	public int getId() {
		return id;
	}

	public String getListenerState() {
		return listenerState;
	}

	public void setListenerState(String listenerState) {
		this.listenerState = listenerState;
	}

	public String getName() {
		return name;
	}

	public String getListenerData() {
		return listenerData;
	}

	public String getSendData() {
		return sendData;
	}
}
