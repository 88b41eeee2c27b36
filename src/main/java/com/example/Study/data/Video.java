package com.example.Study.data;

/**
 * A network camera as the lights screen adds it: name, camera id, password and link status.
 */
public class Video {
	/**
	 * Every field is null until its setter runs.
	 */
	private String name;
	private String camId;
	private String password;
	private String status;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCamId() {
		return camId;
	}

	public void setCamId(String camId) {
		this.camId = camId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
