package com.example.Study.interFace;

/**
 * A message for a device: its content (hex text or bytes), the sender's id and the device's MAC.
 */
public class MessageEntity {
	/**
	 * Typed Object so callers may pass hex text or raw bytes; readers must check which.
	 */
	private Object msgContent;
	private String fromId;
	private String toMacAdress;
	private int msgType;
	private String authtoken;

	/**
	 * msgType stays 0 and authtoken null until their setters run.
	 */
	public MessageEntity(Object msgContent, String fromId, String toMacAdress) {
		this.msgContent = msgContent;
		this.fromId = fromId;
		this.toMacAdress = toMacAdress;
	}

	public Object getMsgContent() {
		return msgContent;
	}

	public String getToMacAdress() {
		return toMacAdress;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setAuthtoken(String authtoken) {
		this.authtoken = authtoken;
	}
}
