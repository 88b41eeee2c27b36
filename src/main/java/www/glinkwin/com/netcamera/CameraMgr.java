/*
 * Gives Java access to a native camera list: a name, id and password for each index, alarm
 * counters, video settings, and add, edit and delete. The shared instance is built only when a
 * user identifier is given. That same call initialises the native list from a per-user database
 * file in the app's private files directory.
 */
package www.glinkwin.com.netcamera;

import android.content.Context;
import android.util.Log;

public class CameraMgr {
	private static CameraMgr singleton = null;
	static {
	System.loadLibrary("ffmpeg");
	System.loadLibrary("netcamera");
	}
	private static native int CameraInit(String flist);
	public native int CameraNumber();
	public native String CameraName(int i);
	public native String CameraCid(int i);
	public native String CameraPwd(int i);
	public native int CameraAlarmEn(int i);
	public native int CameraAlarmCnt(int i);
	public native int CameraAlarmReadCnt(int i);
	public native int CameraAlarmCntStore(int i, int cnt);
	public native int CameraAlarmReadCntStore(int i, int cnt);
	public native int CameraEdit(int i, String name, String cid, String pwd);
	public native int CameraAdd(String name, String cid, String pwd);
	public native int CameraDelete(int i);
	public native int CameraGetVideoSet(int i, int[] vset);
	public native int CameraSetVideoSet(int i, int[] vset);
	
	public native int CObjGet(int i);

	public static CameraMgr getInstance(Context ctx,String usersn) {
		Log.e("ddd","cccc");
		if (singleton == null) 
			if(usersn!=null){
				singleton = new CameraMgr();
				Log.e("ddd11","cccc");
				CameraInit(ctx.getFilesDir() + "/usercameraflist" + usersn + ".db");
			}
		// Returns null while no instance exists and usersn is null; after the first instance
		// exists, ctx and usersn are ignored.
		return singleton;
	}
	
	public static CameraMgr getHns(){
		return singleton;
	}
}
