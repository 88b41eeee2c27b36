/*
 * One LogInfo row: a name, a state and a time, all as text. The id is not part of the constructor;
 * it is set afterwards with setId, and stays 0 until then.
 */
package com.example.Study.data;

/**
 * One entry of LogInfo: what happened, its state and when.
 */
public class LogInfoCache {
	private int id;
	private String logName;
	private String logState;
	/**
	 * Stored as given; the LogTime column is text, so no format is enforced.
	 */
	private String logTime;

	public LogInfoCache(String logName, String logState, String logTime) {
		this.logName = logName;
		this.logState = logState;
		this.logTime = logTime;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLogName() {
		return logName;
	}

	public String getLogState() {
		return logState;
	}

	public String getLogTime() {
		return logTime;
	}
}
