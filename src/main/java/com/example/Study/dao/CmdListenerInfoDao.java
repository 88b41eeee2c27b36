/*
 * Stores command listener records in the CmdListenerInfo table of device.db, mapping each row to a
 * CmdListenerInfoCache and back. The constructor opens the database and creates the table if it is
 * absent, so it must run before any other call, and no method works after closeDb. Lookups go
 * through DBBaseDao with the shared row mapper, while insert, update and delete call the
 * SQLiteDatabase handle directly.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.example.Study.data.CmdListenerInfoCache;

import java.util.ArrayList;
import java.util.List;

public class CmdListenerInfoDao
{
  /**
   * This instance's handle; closeDb closes it alone.
   */
  SQLiteDatabase mDB;
  DBBaseDao mBaseDao;
  
  
  /**
   * Shared by every query here; its column names must match the table built from
   * DBContent.DeviceInfo.getCreateListenerSQL.
   */
  private static final SQLiteTemplate.RowMapper<CmdListenerInfoCache> mRowMapper_MessageData = new SQLiteTemplate.RowMapper<CmdListenerInfoCache>()
  {

    @Override
    public CmdListenerInfoCache mapRow(Cursor cursor, int rowNum)
    {
      int ID = cursor.getInt(cursor.getColumnIndex("ListenerID"));
      String name = cursor.getString(cursor.getColumnIndex("CmdName"));
      String listener = cursor.getString(cursor.getColumnIndex("ListData"));
      String send = cursor.getString(cursor.getColumnIndex("SendData"));
      String listenerState = cursor.getString(cursor.getColumnIndex("ListenerState"));
      
      CmdListenerInfoCache command = new CmdListenerInfoCache(ID, listenerState, name, listener, send);
      
    
      return command;
    }
  };
  
  
  public Boolean isCmdExist(String  name)
  {
    
    // True when at least one row has this CmdName.
    CmdListenerInfoCache temp = fetchListenerByName(name);
    if(temp == null)
    {
      return false;
    }else
    {
      return true;
    }
    
  }
  
  public CmdListenerInfoCache fetchListenerByName(String name)
  {
    CmdListenerInfoCache temp = null;
    // String.valueOf turns a null name into the text "null", which sqlEscapeString then quotes, so
    // a null name matches only a row stored under that text.
    String sql = "select * from CmdListenerInfo where CmdName = " + DatabaseUtils.sqlEscapeString(String.valueOf(name));
    List<CmdListenerInfoCache> tempList = mBaseDao.queryForListBySql(sql,
        mRowMapper_MessageData, null);
    // There is no ORDER BY, so when several rows share a name SQLite decides which comes first; an
    // empty result leaves null.
    if(tempList.size() > 0)
    {
      temp = tempList.get(0);
    }
    return temp;
  }
  
  
  
  public ArrayList <CmdListenerInfoCache> queryAllListener()
  {
    ArrayList <CmdListenerInfoCache> temp;
    String sql = "select * from CmdListenerInfo";
    temp = mBaseDao.queryForListBySql(sql, mRowMapper_MessageData, null);
    return temp;
  }
  
  
  
  public CmdListenerInfoDao(Context context)
  {
    mDB = SQLiteDatabase.openOrCreateDatabase(
        context.getFilesDir().getAbsolutePath() + "/device.db", null);
    if (mDB != null)
    {
      mBaseDao = new DBBaseDao(mDB);
    }
    // The check runs on every construction, so the create statement executes only when the table
    // is missing.
    if (!mBaseDao.tabIsExist("CmdListenerInfo"))
    {
      mDB.execSQL(DBContent.DeviceInfo.getCreateListenerSQL());
    }    
    
  }
  
  /**
   * Returns 0 when the row was stored, -1 when insert failed or threw.
   */
  public int insertSingleData(CmdListenerInfoCache data)
  {
    int result = 0;
    try
    {
      // insert gives the new row id or -1; the id is dropped and only success or failure is
      // reported.
      result = mDB.insert("CmdListenerInfo", null, makeValues(data)) == -1 ? -1 : 0;
    } catch (Exception e)
    {
      e.printStackTrace();
      result = -1;
    }
    return result;
  }
  
  /**
   * ListenerID is left out, so insert never sets it and update never changes it.
   */
  private  ContentValues makeValues(CmdListenerInfoCache temp){
    ContentValues initialValues = new ContentValues();
    initialValues.put("CmdName", temp.getName());
    initialValues.put("ListData", temp.getListenerData());
    initialValues.put("SendData", temp.getSendData());
    initialValues.put("ListenerState", temp.getListenerState());

    return initialValues;
}
  
  public void closeDb()
  {
    mDB.close();
  }
  
  
  /**
   *  删除
   * */
  public int deleteData(CmdListenerInfoCache data)
  {
    int result ;
    String whereClause = "ListenerID = ? ";
    
    try
    {
      // Matches by ListenerID, so data must carry the id read back from the table; returns the
      // count of removed rows (0 when none match) or -1 if delete threw.
      result = mDB.delete("CmdListenerInfo", whereClause, new String[]
      { data.getId()+""});  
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
 public  int updateData(CmdListenerInfoCache data)
 {    
   // Rows are matched by CmdName, so every row with that name gets the same values; returns the
   // count of changed rows, and exceptions reach the caller, unlike insert and delete.
   int result = mDB.update("CmdListenerInfo", makeValues(data), 
       "CmdName = ?", new String[]{ String.valueOf(data.getName()) });
   return result;
 }
  
  
}
