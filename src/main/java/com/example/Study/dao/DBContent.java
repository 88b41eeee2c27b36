/*
 * Holds the CREATE TABLE statements of device.db's four tables. Each has an autoincrement integer
 * primary key and text columns, and each is run by a DAO when its table is missing. The column
 * names must match the strings the DAOs use to read and write the tables.
 */
package com.example.Study.dao;

/**
 * The create statements of the tables in device.db.
 */
public class DBContent
{
  public static class DeviceInfo
  {
    public static String getCreateSQL()
    {
      // Device rows; the MAC and type are stored as text.
      return "create table DeviceInfo (ID integer primary key autoincrement, deviceName text, "
          + "devicePwd text, deviceMacAddress text, deviceType text)";
    }

    public static String getCreateListenerSQL()
    {
      // The listener's open state is kept as text in ListenerState.
      return "create table CmdListenerInfo (ListenerID integer primary key autoincrement, CmdName text, "
          + "ListData text, SendData text, ListenerState text)";
    }

    public static String getCreateLogSQL()
    {
      // LogTime is text, so log entries keep whatever time format the caller writes.
      return "create table LogInfo (LogID integer primary key autoincrement, LogName text, "
          + "LogState text, LogTime text)";
    }

    public static String getCreateCommandSQL()
    {
      // CommandID is the key CommandInfoDao deletes by, and the other three columns match its row
      // mapper.
      return "create table CommandInfo (CommandID integer primary key autoincrement, CommandName text, "
          + "CommandMac text, CommandData text)";
    }
  }
}
