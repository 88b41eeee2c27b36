package com.example.Study.data;

/**
 * A command of the console: a name and the hex data sent to the device with that MAC.
 */
public class CommandInfoCache {
	private int id;
	private String name;
	private String mac;
	private String data;

	/**
	 * id is -1 for a command not yet stored.
	 */
	public CommandInfoCache(int id, String name, String mac, String data) {
		this.id = id;
		this.name = name;
		this.mac = mac;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	public String getData() {
		return data;
	}
}
