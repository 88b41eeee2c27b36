/*
 * Access to the CommandInfo table in device.db, in the app's private files directory. The
 * constructor opens or creates the database and creates the table if it is missing. Rows are read
 * into CommandInfoCache through a row mapper and inserted or deleted by id. Every instance holds
 * an open handle until closeDb, so callers open it, make their calls and then close it.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.Study.data.CommandInfoCache;

import java.util.ArrayList;

/**
 * DAO for the CommandInfo table in device.db: the console's stored commands.
 */
public class CommandInfoDao
{
  SQLiteDatabase mDB;
  DBBaseDao mBaseDao;

  /**
   * Reads columns by name, so the names must match the CommandInfo create statement in DBContent.
   */
  private static final SQLiteTemplate.RowMapper<CommandInfoCache> mRowMapper_MessageData = new SQLiteTemplate.RowMapper<CommandInfoCache>()
  {
    @Override
    public CommandInfoCache mapRow(Cursor cursor, int rowNum)
    {
      return new CommandInfoCache(cursor.getInt(cursor.getColumnIndex("CommandID")),
          cursor.getString(cursor.getColumnIndex("CommandName")),
          cursor.getString(cursor.getColumnIndex("CommandMac")),
          cursor.getString(cursor.getColumnIndex("CommandData")));
    }
  };

  public CommandInfoDao(Context context)
  {
    // Creates device.db on first use; every DAO opens the same file path.
    mDB = SQLiteDatabase.openOrCreateDatabase(
        context.getFilesDir().getAbsolutePath() + "/device.db", null);
    mBaseDao = new DBBaseDao(mDB);
    // Checked on every construction, so a fresh database gets the table before the first query.
    if (!mBaseDao.tabIsExist("CommandInfo"))
    {
      mDB.execSQL(DBContent.DeviceInfo.getCreateCommandSQL());
    }
  }

  public ArrayList<CommandInfoCache> queryAllCommand()
  {
    // Returns every row in table order, or an empty list when the table is empty.
    return mBaseDao.queryForListBySql("select * from CommandInfo", mRowMapper_MessageData, null);
  }

  public long insertData(CommandInfoCache data)
  {
    // The id column is left out so the autoincrement key assigns it, and any id on data is
    // ignored.
    ContentValues values = new ContentValues();
    values.put("CommandName", data.getName());
    values.put("CommandMac", data.getMac());
    values.put("CommandData", data.getData());
    // Returns the new row id, or -1 if the insert failed.
    return mDB.insert("CommandInfo", null, values);
  }

  public int deleteData(CommandInfoCache data)
  {
    // Matches only by id, so an entry with an id that was never stored deletes nothing and returns
    // 0.
    return mDB.delete("CommandInfo", "CommandID = ?", new String[] { data.getId() + "" });
  }

  public void closeDb()
  {
    mDB.close();
  }
}
