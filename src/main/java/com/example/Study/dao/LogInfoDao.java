/*
 * Records log entries (name, state, time) in the LogInfo table of device.db and reads them back as
 * LogInfoCache objects. The constructor opens the file and creates the table if missing, which
 * must happen before insert, query or delete; closeDb ends the handle. Reading goes through
 * DBBaseDao with the row mapper below, writing through the SQLiteDatabase handle.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.Study.data.LogInfoCache;

import java.util.ArrayList;

public class LogInfoDao
{
  /**
   * This instance's handle, opened by its constructor.
   */
  SQLiteDatabase mDB;
  DBBaseDao mBaseDao;

  
  private static final SQLiteTemplate.RowMapper<LogInfoCache> mRowMapper_MessageData = new SQLiteTemplate.RowMapper<LogInfoCache>()
  {

    @Override
    public LogInfoCache mapRow(Cursor cursor, int rowNum)
    {
      int ID = cursor.getInt(cursor.getColumnIndex("LogID"));
      String Name = cursor.getString(cursor.getColumnIndex("LogName"));
      String State = cursor.getString(cursor.getColumnIndex("LogState"));
      String Time = cursor.getString(cursor.getColumnIndex("LogTime"));
      //创建一个对象
      LogInfoCache temple = new LogInfoCache(Name,State,Time);
      temple.setId(ID);
      
      return temple;
    }
  };
  
  
  /**
   *  查询所有的数据
   * */
  public ArrayList <LogInfoCache> queryAllLog()
  {
    ArrayList <LogInfoCache> temp;
    // Rows come back with the largest LogTime first as SQLite compares the stored values; text
    // times put the newest first only if their format sorts that way.
    String sql = "select * from LogInfo ORDER BY LogTime DESC";
    temp = mBaseDao.queryForListBySql(sql, mRowMapper_MessageData, null);
    
    return temp;
  }
  
  
  
  public LogInfoDao(Context context)
  {
    mDB = SQLiteDatabase.openOrCreateDatabase(
        context.getFilesDir().getAbsolutePath() + "/device.db", null);
    if (mDB != null)
    {
      mBaseDao = new DBBaseDao(mDB);
    }
    if (!mBaseDao.tabIsExist("LogInfo"))
    {
      mDB.execSQL(DBContent.DeviceInfo.getCreateLogSQL());
    }

  }
  
  public int insertSingleData(LogInfoCache data)
  {
    // 0 means the row was written, -1 that insert failed or threw.
    int result = 0;
    try
    {
      result = mDB.insert("LogInfo", null, makeValues(data)) == -1 ? -1 : 0;
    } catch (Exception e)
    {
      e.printStackTrace();
      result = -1;
    }
    return result;
  }
  
  /**
   * LogID is not written, so inserts never set it.
   */
  private  ContentValues makeValues(LogInfoCache temp){
    ContentValues initialValues = new ContentValues();
    initialValues.put("LogName", temp.getLogName());
    initialValues.put("LogState", temp.getLogState());
    initialValues.put("LogTime", temp.getLogTime());
    return initialValues;
}
  
  public void closeDb()
  {
    mDB.close();
  }
  
  
  
  /**
   *  删除所有数据
   * */
  public  void  deleteAllData()
  {
    int result ; 

    // An empty where clause adds no WHERE, so all log rows are removed, and the deleted count is
    // logged at error level.
    result = mDB.delete("LogInfo", "",null);  
    Log.e("\u027e\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78",
        "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b5\ufffd\ufffd" + result);
     
  }
  
  
}
