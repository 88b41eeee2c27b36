/*
 * Keeps device records (name, password, MAC address, type) in the DeviceInfo table of device.db
 * and maps rows to DeviceInfoCache objects. The constructor opens the file and creates the table
 * when missing, so it precedes every other call, and closeDb ends the handle. The MAC address
 * serves as the key: lookup, delete and both update methods select rows by deviceMacAddress. Reads
 * go through DBBaseDao with the shared row mapper; writes use the SQLiteDatabase handle directly.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.Study.data.DeviceInfoCache;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDao
{
  /**
   * This instance's handle; the other DAOs open the same file with handles of their own.
   */
  SQLiteDatabase mDB;
  DBBaseDao mBaseDao;
  
  
  private static final SQLiteTemplate.RowMapper<DeviceInfoCache> mRowMapper_MessageData = new SQLiteTemplate.RowMapper<DeviceInfoCache>()
  {

    @Override
    public DeviceInfoCache mapRow(Cursor cursor, int rowNum)
    {
      // ID is read as text whatever the column's declared type.
      String ID = cursor.getString(cursor.getColumnIndex("ID"));
      String Name = cursor.getString(cursor.getColumnIndex("deviceName"));
      String Pwd = cursor.getString(cursor.getColumnIndex("devicePwd"));
      String mac = cursor.getString(cursor.getColumnIndex("deviceMacAddress"));
      String type = cursor.getString(cursor.getColumnIndex("deviceType"));
      //创建一个对象
      DeviceInfoCache temple = new DeviceInfoCache(ID, Name,Pwd,mac,type);
      
      return temple;
    }
  };
  
  
  /**
   * Looks the device up by MAC address.
   */
  public Boolean isDeviceExist(String  deviceMac)
  {
    
    
    DeviceInfoCache temp = fetchDeviceByMac(deviceMac);
    if(temp == null)
    {
      return false;
    }else
    {
      return true;
    }
    
  }
  
  public DeviceInfoCache fetchDeviceByMac(String deviceMac)
  {
    DeviceInfoCache temp = null;
    // String.valueOf turns a null MAC into the text "null", which sqlEscapeString then quotes, so
    // a null argument matches only a row holding that text.
    String sql = "select * from DeviceInfo where deviceMacAddress = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceMac));
    List<DeviceInfoCache> tempList = mBaseDao.queryForListBySql(sql,
        mRowMapper_MessageData, null);
    // If several rows share a MAC, the first one SQLite returns is used; no match gives null.
    if(tempList.size() > 0)
    {
      temp = tempList.get(0);
    }
    return temp;
  }
  
  
  
  public ArrayList <DeviceInfoCache> queryAllDevice()
  {
    ArrayList <DeviceInfoCache> temp;
    String sql = "select * from DeviceInfo";
    temp = mBaseDao.queryForListBySql(sql, mRowMapper_MessageData, null);
    
    return temp;
  }
  
  
  
  public DeviceInfoDao(Context context)
  {
    mDB = SQLiteDatabase.openOrCreateDatabase(
        context.getFilesDir().getAbsolutePath() + "/device.db", null);
    if (mDB != null)
    {
      mBaseDao = new DBBaseDao(mDB);
    }
    // An existing table is kept as it is, even if getCreateSQL would now define it differently.
    if (!mBaseDao.tabIsExist("DeviceInfo"))
    {
      mDB.execSQL(DBContent.DeviceInfo.getCreateSQL());
    }
    
    
    
  }
  
  /**
   * Returns 0 when the row was stored, -1 when insert failed or threw.
   */
  public int insertSingleData(DeviceInfoCache data)
  {
    int result = 0;
    try
    {
      // Only success or failure is reported; the new row id is dropped.
      result = mDB.insert("DeviceInfo", null, makeValues(data)) == -1 ? -1 : 0;
    } catch (Exception e)
    {
      e.printStackTrace();
      result = -1;
    }
    return result;
  }
  
  /**
   * ID is not written, so insert never sets it and updates never alter it.
   */
  private  ContentValues makeValues(DeviceInfoCache temp){
    ContentValues initialValues = new ContentValues();
    initialValues.put("deviceName", temp.getName());
    initialValues.put("devicePwd", temp.getPwd());
    initialValues.put("deviceMacAddress", temp.getMac());
    initialValues.put("deviceType", temp.getType());
    return initialValues;
}
  
  public void closeDb()
  {
    mDB.close();
  }
  
  
  /**
   *  删除
   * */
  public int deleteData(DeviceInfoCache data)
  {
    int result ;
    String whereClause = "deviceMacAddress = ? ";
    
    try
    {
      // Removes every row with the object's MAC and returns that count, 0 when none match, or -1
      // if delete threw.
      result = mDB.delete("DeviceInfo", whereClause, new String[]
      {data.getMac()});  
    } catch (Exception e)
    {
      result = -1;
      e.printStackTrace();
    }
     
    return result;
  }
  
  
  /**
   * 更新数据
   * */
  public  int updateData(DeviceInfoCache data)
  {
    // Every row with this MAC gets the object's four columns; the count of changed rows is
    // returned and exceptions reach the caller.
    int result = mDB.update("DeviceInfo", makeValues(data), 
        "deviceMacAddress = ?", new String[]{ String.valueOf(data.getMac()) });
    return result;
  }
  
  /**
   * 更新数据
   * */
  public  int  updateDataByDeviceMac(ContentValues contents,String deviceMac)
  {
	  // Writes only the columns present in contents; for example a ContentValues holding just
	  // deviceName renames the device and leaves password, MAC and type as they were.
	  int result = mDB.update("DeviceInfo", contents, 
		        "deviceMacAddress = ?", new String[]{ String.valueOf(deviceMac) });
	
    return result;
  }
  
  
  /**
   *  删除所有数据
   * */
  public  void  deleteAllData()
  {
    int result ; 

    // An empty where clause adds no WHERE, so every row is deleted, and the returned count is
    // logged at error level.
    result = mDB.delete("DeviceInfo", "",null);  
    Log.e("\u5220\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u501f\u5907",
        "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c\u951f\u65a4\u62f7" + result);
     
  }
}
