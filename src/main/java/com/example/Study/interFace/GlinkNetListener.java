package com.example.Study.interFace;

/**
 * What the cloud link reports to the app: link opened or closed, and data from a device.
 */
public interface GlinkNetListener {
	void onStart();

	/**
	 * code is -1 when the closing broadcast carried no code.
	 */
	void onClose(int code, String reason);

	void onRecvPipeData(String mac, String data);
}
