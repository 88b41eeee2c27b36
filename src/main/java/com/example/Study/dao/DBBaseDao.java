/*
 * Query helpers over a database handle the caller opened; the caller keeps owning it. One method
 * checks sqlite_master for a table, and the other runs a SQL query and maps each row with a
 * RowMapper. Both close their cursor in a finally block.
 */
package com.example.Study.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The queries the DAOs share on an open device.db handle.
 */
public class DBBaseDao
{
  private final SQLiteDatabase mDB;

  public DBBaseDao(SQLiteDatabase db)
  {
    mDB = db;
  }

  public boolean tabIsExist(String tabName)
  {
    // Counts the table entries in the schema with that exact name, passed as a bound argument.
    Cursor cursor = mDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
        new String[] { tabName });
    try
    {
      // True only for a count above 0; an empty cursor also gives false.
      return cursor.moveToFirst() && cursor.getInt(0) > 0;
    } finally
    {
      cursor.close();
    }
  }

  public <T> ArrayList<T> queryForListBySql(String sql, SQLiteTemplate.RowMapper<T> rowMapper, String[] selectionArgs)
  {
    ArrayList<T> list = new ArrayList<T>();
    Cursor cursor = mDB.rawQuery(sql, selectionArgs);
    try
    {
      // moveToNext starts before the first row, so every row is visited, and no rows give an empty
      // list.
      while (cursor.moveToNext())
      {
        // rowNum is the cursor's zero-based position.
        list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
      }
    } finally
    {
      cursor.close();
    }
    return list;
  }
}
