package com.example.Study.dao;

import android.database.Cursor;

/**
 * Query helpers' contract: a RowMapper turns the cursor's current row into one object.
 */
public class SQLiteTemplate
{
  public interface RowMapper<T>
  {
    /**
     * Read only the current row and do not move the cursor; queryForListBySql advances it.
     */
    T mapRow(Cursor cursor, int rowNum);
  }
}
