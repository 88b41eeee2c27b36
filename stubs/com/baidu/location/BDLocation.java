package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's result, which can't be had here: the city found, or null.
 */
public class BDLocation {
	private final String city;

	BDLocation(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}
}
