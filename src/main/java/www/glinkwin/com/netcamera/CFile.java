/*
 * Saves bitmaps as JPEG files under a NetCameraRecord folder on external storage, and lists the
 * files in a directory by extension. The shared instance creates that folder when it is first
 * built, and saveBitmap writes relative to it.
 */
package www.glinkwin.com.netcamera;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CFile {
	private static CFile singleton = null;
	public String filePath;

	private CFile() {
		this.filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NetCameraRecord/";
		File file = new File(this.filePath);
		if (!file.exists()) 
			file.mkdirs();	
	}
	
	public static CFile getInstance() {
		if (singleton == null) 
    		singleton = new CFile();
        return singleton;
	}
	
	/**
	 * Returns 1 only when the stream closes without error and 0 when it cannot be opened; an
	 * IOException from createNewFile propagates to the caller.
	 */
	public int saveBitmap(Bitmap bmp, String filename) throws IOException {
        int ret = 0;
		File file = new File(filePath + filename);
		file.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
			ret = 1;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public int getFileList(List<String> list,String filePath,String extFilter){
		File file = new File(filePath);
	    // Returns 0 only for a missing directory; otherwise it returns 1, even when nothing
	    // matched.
	    if (file.exists() == false) return 0; 
	    File[] flist = file.listFiles();
	    for(int i = 0;i<flist.length;i++){
	    	if (flist[i].isFile()){
	    	    String name = flist[i].getName();
                int dot = name.lastIndexOf('.');
                if ((dot >-1) && (dot < (name.length() - 1))) {
            	   // The text after the last dot is upper-cased before comparing, so extFilter
            	   // must be given in upper case: "JPG" matches "a.jpg". Names with no dot, or
            	   // that end in a dot, are skipped.
            	   if(name.substring(dot+1).toUpperCase().equals(extFilter))
            		   list.add(flist[i].getName());
                }
	    	}
	    }
		return 1;
	}
}
