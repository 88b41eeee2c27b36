package com.baidu.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's options, which can't be had here: whether GPS is asked,
 * which source goes first (1: GPS), and whether the address ("all") is wanted.
 */
public class LocationClientOption {
	private boolean openGps;
	private int priority = 2;
	private String addrType = "all";

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setServiceName(String serviceName) {
		// one local service here: nothing to choose
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void disableCache(boolean disable) {
		// nothing is cached here: each start() asks the LocationManager anew
	}

	List<String> providers() {
		List<String> list = new ArrayList<String>();
		list.add(LocationManager.NETWORK_PROVIDER);
		if (openGps) {
			list.add(priority == 1 ? 0 : 1, LocationManager.GPS_PROVIDER);
		}
		return list;
	}

	boolean withAddress() {
		return "all".equals(addrType);
	}
}
