/*
 * Stores an Android SDK's account history and its cached server content in two SQLite databases.
 * Account rows live in a standalone file under the storage root (sUserDb), which getAllUsers,
 * saveUser, updateRows and deleteUser read and write; everything else (ads, third-party login and
 * registration entries, system messages, announcement flags, float menu items, unread counts,
 * timestamps, message center and site messages) goes through the DatabaseHelper database held in
 * mHelper. getInstance must run first: it builds the helper, opens or creates the account file and
 * adds any missing columns, and release closes both and clears the singleton so the next
 * getInstance reopens them. Each replace method deletes the old rows (or one category or session)
 * and then inserts the new list inside a transaction; each getter maps cursor rows to transfer
 * objects. Most methods catch their own exceptions and return an empty list, false, 0, "-1" or
 * null instead of throwing.
 */
package com.dorrevik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dorrevik.data.to.AdvTO;
import com.dorrevik.data.to.AnnouncementDetailTO;
import com.dorrevik.data.to.CenterMessageTO;
import com.dorrevik.data.to.FloatMenuItemTO;
import com.dorrevik.data.to.MessageTO;
import com.dorrevik.data.to.SiteMessageDetailListTO;
import com.dorrevik.data.to.SystemMessageTO;
import com.dorrevik.data.to.ThirdLoginTO;
import com.dorrevik.data.to.ThirdRegistTO;
import com.dorrevik.data.to.UserTO;
import com.dorrevik.util.Util;
import com.dorrevik.util.StorageDirs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库工具类
 */
public class DatabaseUtil {
  /**
   * Table name inside the account file; the queries, inserts, updates and deletes use this
   * constant, but the ALTER statement in addColumnIfMissing spells "user" literally, so the two
   * must be kept equal.
   */
  public static final String USER_TABLE = "user";

  /**
   * File name of the account database, created inside SDK_DIR_PATH below the storage root.
   */
  public static final String DB_FILE_NAME = "user.db.dorrevik";

  /**
   * Appended to the root's absolute path by plain string concatenation, so the leading and
   * trailing slashes are what separate it from the root path and from the file name.
   */
  public static final String SDK_DIR_PATH = "/dorrevik/SDK3.1/";

  protected static String sDbDirPath;

  public static String sDbFilePath;

  private static final String TAG = "DatabaseUtil";

  /**
   * Helper for the second database; besides serving the ad, message and menu methods, its null
   * check in insertRow, updateRows and deleteRows stands in for "this instance has not been
   * released", even though those methods write to sUserDb.
   */
  private DatabaseHelper mHelper;

  /**
   * First context passed to getInstance; later calls never replace it. Util.getUserTO uses it to
   * find the current user whose mid keys the unread and timestamp rows.
   */
  private static Context sContext;

  /**
   * Writable handle taken once in the constructor; only shouldShowAnnouncement uses it, while the
   * other instance methods ask mHelper for a database on every call.
   */
  private SQLiteDatabase mDb;

  /**
   * Static so that the static getAllUsers and queryUsers can reach the account file without an
   * instance; null until getInstance opens it and again after release.
   */
  private static SQLiteDatabase sUserDb;
  private static SQLiteDatabase sAuxDb;

  /**
   * Singleton built by getInstance and cleared by release or closeAll, which makes the next
   * getInstance build a fresh one.
   */
  private static DatabaseUtil sInstance;

  /*
   * 获取数据库单例
   */
  public static synchronized DatabaseUtil getInstance(Context context) {
    // The class-level lock of this synchronized method keeps two threads from both building an
    // instance; once built, later calls return it and ignore their context argument.
    if (sInstance == null) {
      // The helper database is opened before the account file; a failure in the constructor is
      // caught there, so the instance can exist with mHelper or mDb null.
      sInstance = new DatabaseUtil(context);
      DatabaseUtil.sContext = context;
      try {
        // For example, the user database file is <root>/dorrevik/SDK3.1/user.db.dorrevik, where root
        // is StorageDirs.getRootDir(). It is a separate file from the helper's database.
        File file =
            new File(StorageDirs.getRootDir().getAbsolutePath() + SDK_DIR_PATH);
        // The mkdirs result is not checked; if the directory cannot be made, opening the file
        // throws, the outer catch logs it, sUserDb stays null, and getAllUsers then returns an
        // empty list.
        if (!file.exists()) {
          file.mkdirs();
        }

        File f = new File(file, DB_FILE_NAME);
        // Existence must be tested before opening, because openOrCreateDatabase creates the file
        // and afterwards a new file cannot be told from an old one.
        boolean isExist = f.exists();
        if (!isExist) {
          sUserDb = SQLiteDatabase.openOrCreateDatabase(f, null);
          try {
            // The table is created only for a brand-new file; any error is printed and ignored,
            // and the column checks below still run.
            sUserDb.execSQL("create table " + USER_TABLE + " ( "
                + "MID Long primary key," + "TOKEN varchar(100),"
                + "USERNAME varchar(100)," + "NICKNAME varchar(100),"
                + "LAST_LOGIN_TIME Long," + "IS_FAST integer,"
                + "LOGIN_STR varchar(200)," + "ENCRYPTED_STR_V4 varchar(800),"
                + "PASSWORD varchar(100));" + "AVATAR varchar(800),"
                + "PH varchar(800),");
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          sUserDb = SQLiteDatabase.openOrCreateDatabase(f, null);
        }
        // Each call reads the table's column names and issues ALTER TABLE only for a name that is
        // absent, so a file written by older code gains the newer columns; the three-argument form
        // defaults to varchar(800), while LAST_LOGIN_TYPE is added as Integer.
        addColumnIfMissing(sUserDb, USER_TABLE, "ENCRYPTED_STR_V4");
        addColumnIfMissing(sUserDb, USER_TABLE, "ENCRYPTED_STR");
        addColumnIfMissing(sUserDb, USER_TABLE, "AVATAR");
        addColumnIfMissing(sUserDb, USER_TABLE, "PH");
        addColumnIfMissing(sUserDb, USER_TABLE, "ENCRYPTED_STR_V4_5");
        addColumnIfMissing(sUserDb, USER_TABLE,
            "LAST_LOGIN_TYPE", "Integer");
      } catch (Exception e) {
        // An exception from any step above, including an ALTER inside addColumnIfMissing, lands
        // here and skips the remaining column checks; the instance is still returned.
        e.printStackTrace();
        Log.e("downjor", "未能读取历史账号信息");
      }
    }
    return sInstance;
  }

  /**
   * Opens or creates the account file and adds missing columns with the same steps getInstance
   * runs, without touching the singleton or the stored context.
   */
  private static void initDatabase() {
    try {
      File file = new File(StorageDirs.getRootDir().getAbsolutePath() + SDK_DIR_PATH);
      if (!file.exists()) {
        file.mkdirs();
      }

      File f = new File(file, DB_FILE_NAME);
      boolean isExist = f.exists();
      if (!isExist) {
        sUserDb = SQLiteDatabase.openOrCreateDatabase(f, null);
        try {
          sUserDb.execSQL("create table " + USER_TABLE + " ( "
              + "MID Long primary key," + "TOKEN varchar(100),"
              + "USERNAME varchar(100)," + "NICKNAME varchar(100),"
              + "LAST_LOGIN_TIME Long," + "IS_FAST integer,"
              + "LOGIN_STR varchar(200)," + "ENCRYPTED_STR_V4 varchar(800),"
              + "PASSWORD varchar(100));" + "AVATAR varchar(800),"
              + "PH varchar(800),");

        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        sUserDb = SQLiteDatabase.openOrCreateDatabase(f, null);
      }

      addColumnIfMissing(sUserDb, USER_TABLE, "ENCRYPTED_STR_V4");
      addColumnIfMissing(sUserDb, USER_TABLE, "ENCRYPTED_STR");
      addColumnIfMissing(sUserDb, USER_TABLE, "AVATAR");
      addColumnIfMissing(sUserDb, USER_TABLE, "PH");
      addColumnIfMissing(sUserDb, USER_TABLE, "ENCRYPTED_STR_V4_5");
      addColumnIfMissing(sUserDb, USER_TABLE,
          "LAST_LOGIN_TYPE", "Integer");
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("downjor", "未能读取历史账号信息");
    }
  }

  /**
   * Shortcut that adds the column with the type varchar(800).
   */
  private static boolean addColumnIfMissing(SQLiteDatabase db, String table,
      String column) {
    return addColumnIfMissing(db, table, column, "varchar(800)");
  }

  /**
   * Returns true when the column already exists and false after adding it, so false is not a
   * failure. A failed probe query, for example when the table does not exist, is swallowed and
   * falls through to the ALTER; an exception thrown by the ALTER is not caught here and reaches
   * the caller.
   */
  private static boolean addColumnIfMissing(SQLiteDatabase db, String table,
      String column, String type) {
    Cursor cursor = null;
    try {
      // SELECT with LIMIT 1 still reports every column name even when the table holds no rows, and
      // getColumnIndex answers -1 for a name that is not among them.
      cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
      if (cursor != null
          && cursor.getColumnIndex(column) != -1) {
        return true;
      }
    } catch (Exception ignored) {
    } finally {
      // The finally block closes the cursor both on the early return and when control falls
      // through to the ALTER.
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    // 列总是加到用户库的 user 表上
    sUserDb.execSQL("alter table user add column " + column + " " + type
        + " ;");
    return false;
  }

  /**
   * Runs the same CREATE statement as getInstance on the given database, printing and ignoring any
   * error.
   */
  private static void createUserTable(SQLiteDatabase db) {
    try {
      db.execSQL("create table " + USER_TABLE + " ( "
          + "MID Long primary key," + "TOKEN varchar(100),"
          + "USERNAME varchar(100)," + "NICKNAME varchar(100),"
          + "LAST_LOGIN_TIME Long," + "IS_FAST integer,"
          + "LOGIN_STR varchar(200)," + "ENCRYPTED_STR_V4 varchar(800),"
          + "PASSWORD varchar(100));" + "AVATAR varchar(800),"
          + "PH varchar(800),");

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * getWritableDatabase lets the helper create or upgrade its schema. If it throws, mHelper may be
   * set while mDb is null; later helper-based methods then fail inside their own try blocks and
   * return their defaults.
   */
  private DatabaseUtil(Context context) {
    try {
      mHelper = new DatabaseHelper(context);
      mDb = mHelper.getWritableDatabase();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears sInstance before closing anything, so a later getInstance builds a new instance and
   * reopens the account file; the stored context is kept. With no instance present it does
   * nothing, leaving the static handles as they are.
   */
  public static void release() {
    if (sInstance != null) {
      DatabaseUtil instance = sInstance;
      sInstance = null;
      if (instance.mHelper != null) {
        instance.mHelper.close();
        instance.mHelper = null;
      }
      if (sUserDb != null) {
        sUserDb.close();
        sUserDb = null;
      }
      if (sAuxDb != null) {
        sAuxDb.close();
        sAuxDb = null;
      }
    }
  }

  /**
   * Same teardown as release, run on this instance: it clears the singleton unconditionally, then
   * closes and nulls the helper and the static handles.
   */
  private void closeAll() {
    sInstance = null;
    if (mHelper != null) {
      mHelper.close();
      mHelper = null;
    }
    if (sUserDb != null) {
      sUserDb.close();
      sUserDb = null;
    }
    if (sAuxDb != null) {
      sAuxDb.close();
      sAuxDb = null;
    }
  }

  /**
   * These natives are bound to the library loaded in this class's static initializer, so they can
   * be called once the class has initialized without error.
   */
  public static native String hashDeviceInfo(Context context);

  public static native String hashDeviceInfo_v45(Context context);

  public static native String sdkEncrypt(String value);

  public static native String getUdid(Context context, String value);

  public static native boolean load(String dir);

  public static native void unload();

  public static native String getVersion();

  public static native String getDeviceStats(Context context);

  public static native String signParam2(Context context, String key, int tag,
      String... params);

  public static native String signParam(Context context, String... params);

  /**
   * Calls signParam with a null context and passes the varargs array through unchanged.
   */
  public static String signParams(String... properties) {
    return signParam(null, properties);
  }

  /**
   * Passes all arguments unchanged to the native signParam2.
   */
  private static String signWithContext(Context context, String key, int tag,
      String... params) {
    return signParam2(context, key, tag, params);
  }

  @Deprecated
  private static String getLabelHacked() {
    return "hacked";
  }

  @Deprecated
  private static String getLabelCracked() {
    return "cracked";
  }

  static {
    // Runs once, when the class is initialized; if the library cannot be found, System.loadLibrary
    // throws UnsatisfiedLinkError, class initialization fails, and no member of this class,
    // getInstance included, can be used.
    System.loadLibrary("dcn_encrypt");
  }

  /**
   * 获取所有历史记录
   * 
   * @return 所有历史记录
   */
  public static List<UserTO> getAllUsers() {
    // Static, so it works without an instance as long as sUserDb is open; rows come newest
    // LAST_LOGIN_TIME first. The list is empty when the file is not open, and if a row fails to
    // map, the rows already read are returned.
    List<UserTO> dataList = new ArrayList<UserTO>();
    Cursor cursor = null;
    try {
      cursor = queryUsers(UserColumns.getAllColumns(), null, null,
          "LAST_LOGIN_TIME desc");
      if (cursor != null) {
        // On an empty cursor moveToFirst leaves the position after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          UserTO userTO = new UserTO();
          userTO.setMid(cursor.getLong(cursor.getColumnIndex("MID")));
          userTO.setToken(cursor.getString(cursor.getColumnIndex("TOKEN")));
          userTO.setUserName(
              cursor.getString(cursor.getColumnIndex("USERNAME")));
          userTO.setNickName(
              cursor.getString(cursor.getColumnIndex("NICKNAME")));
          userTO.setLastLoginTime(
              cursor.getLong(cursor.getColumnIndex("LAST_LOGIN_TIME")));
          // saveUser writes IS_FAST as 1 or 0, and only 1 reads back as true.
          userTO.setFast(
              cursor.getInt(cursor.getColumnIndex("IS_FAST")) == 1);
          userTO.setEncryptedStrV4(
              cursor.getString(cursor.getColumnIndex("ENCRYPTED_STR_V4")));
          userTO.setAvatar(
              cursor.getString(cursor.getColumnIndex("AVATAR")));
          userTO.setPh(
              cursor.getString(cursor.getColumnIndex("PH")));
          userTO.setEncryptedStrV45(
              cursor.getString(cursor.getColumnIndex("ENCRYPTED_STR_V4_5")));
          userTO.setLastLoginType(
              cursor.getInt(cursor.getColumnIndex("LAST_LOGIN_TYPE")));
          dataList.add(userTO);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return dataList;
  }

  /**
   * 同时更新历史帐号中是否有该用户信息
   * 
   * @param user
   *          用户信息
   */
  private void updateUser(UserTO user) {
    // Signs the password with the native signParam and stores the result as PH, then tries
    // saveUser; when that insert does not happen (row already present or insert failed), it
    // updates only the supplied fields of the row with the same MID. For example, a user with an
    // empty avatar leaves the stored AVATAR unchanged.
    if (user == null) {
      return;
    }
    // 带加密的更新
    String sign = signParam(null, user.getPassword());
    // This changes the caller's object: after the call, user.getPh() returns the signature instead
    // of its earlier value.
    user.setPh(sign);
    if (!saveUser(user)) {
      String uid = Long.toString(user.getMid());
      String[] whereArgs =
          new String[] { uid };
      ContentValues contentValues = new ContentValues();
      // TOKEN, USERNAME and NICKNAME are written only when the V4 encrypted string is non-empty,
      // not when their own values are; a user whose V4 string is empty keeps the stored token and
      // names.
      if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
        contentValues.put("TOKEN", user.getToken());
      }
      if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
        contentValues.put("USERNAME", user.getUserName());
      }
      if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
        contentValues.put("NICKNAME", user.getNickName());
      }
      // A time of 0 or less keeps the stored login time.
      if (user.getLastLoginTime() > 0) {
        contentValues.put("LAST_LOGIN_TIME",
            user.getLastLoginTime());
      }
      if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
        // Encrypted strings reach the database only when UrlBuilder.shouldSaveEncrypted() returns
        // true; otherwise the stored values stay as they are.
        if (com.dorrevik.data.UrlBuilder.shouldSaveEncrypted())
          contentValues.put("ENCRYPTED_STR_V4",
              user.getEncryptedStrV4());
      }
      if (!TextUtils.isEmpty(user.getAvatar())) {
        contentValues.put("AVATAR", user.getAvatar());
      }
      if (!TextUtils.isEmpty(user.getPh())) {
        contentValues.put("PH", user.getPh());
      }
      if (!TextUtils.isEmpty(user.getEncryptedStrV45())) {
        if (com.dorrevik.data.UrlBuilder.shouldSaveEncrypted())
          contentValues.put("ENCRYPTED_STR_V4_5",
              user.getEncryptedStrV45());
      }
      // LAST_LOGIN_TYPE is written every time, so a default value overwrites the stored one.
      contentValues.put("LAST_LOGIN_TYPE", user.getLastLoginType());
      updateRows(contentValues, "MID=?", whereArgs);
    }
  }

  /**
   * Keeps one row per current user in the "unread" table, keyed by the mid from Util.getUserTO: it
   * inserts when no row matches and updates otherwise. It returns false when there is no current
   * user, when the cursor is null, when insert or update returns -1, or on any exception; an
   * update that touches 0 rows still counts as success.
   */
  private boolean setUnreadCount(int unreadCount) {
    UserTO userTO = Util.getUserTO(sContext);

    if (userTO == null) {
      return false;
    }
    String mid = String.valueOf(userTO.getMid());

    boolean result = true;
    Cursor cursor = null;
    try {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      cursor = db.query("unread", null, "mid=?",
          new String[] { mid }, null, null, null);
      long rid = -1;
      if (cursor == null) {
        return false;
      } else if (!cursor.moveToFirst()) {
        ContentValues values = new ContentValues();
        values.put("MID", mid);
        values.put("UNREAD", unreadCount);
        rid = db.insert("unread", null, values);
      } else {
        ContentValues values = new ContentValues();
        values.put("UNREAD", unreadCount);
        // The mid is concatenated into the WHERE clause; String.valueOf of a long yields only
        // digits and an optional minus sign.
        rid = db.update("unread", values, "mid = " + mid, null);
      }
      if (rid == -1) {
        result = false;
      }
    } catch (Exception e) {
      result = false;

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns the stored count as text, e.g. "5"; "-1" when there is no current user, no row, or an
   * empty value; null when an exception occurs. This getter is synchronized on the instance, while
   * setUnreadCount is not.
   */
  private synchronized String getUnreadCount() {
    String result = null;
    UserTO userTO = Util.getUserTO(sContext);
    if (userTO == null) {
      return "-1";
    }
    String mid = String.valueOf(userTO.getMid());
    Cursor cursor = null;
    try {
      SQLiteDatabase db = mHelper.getReadableDatabase();
      cursor = db.query("unread", null, "mid=?",
          new String[] { mid }, null, null, null);
      if (cursor == null) {
        return "-1";
      } else if (!cursor.moveToFirst()) {
        return "-1";
      } else {
        result =
            cursor.getString(cursor.getColumnIndex("UNREAD"));
        if (TextUtils.isEmpty(result)) {
          return "-1";
        }
      }
    } catch (Exception e) {
      result = null;
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * 保存用户到历史帐号表，已存在时不保存
   * 
   * @param user
   *          用户信息
   * @return 是否插入成功
   */
  public final boolean saveUser(UserTO user) {
    // Inserts only when no row has this MID, so an existing row is never overwritten here;
    // updateUser and updateUserFields handle changes. It returns false for null input, an existing
    // row or a failed insert.
    if (user == null) {
      return false;
    }
    String uid = Long.toString(user.getMid());
    String[] whereArgs =
        new String[] { uid };

    Cursor cursor = null;
    boolean hasExists;
    try {
      // queryUsers catches its own errors and returns null, which is treated as "not present", so
      // the insert is attempted; with sUserDb null that insert fails inside insertRow and the
      // method returns false.
      cursor = queryUsers(new String[] { "MID" },
          "MID=?", whereArgs, null);
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          hasExists = true;
        } else {
          hasExists = false;
        }
      } else {
        hasExists = false;
      }
    } catch (Exception e) {
      hasExists = false;

      // An exception from reading the cursor removes any row with this MID before the fresh insert
      // below.
      deleteUser(user.getMid());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    if (hasExists) {
      return false;
    }
    ContentValues values = new ContentValues();
    values.put("MID", user.getMid());
    values.put("TOKEN", user.getToken());
    values.put("USERNAME", user.getUserName());
    values.put("NICKNAME", user.getNickName());
    values.put("LAST_LOGIN_TIME",
        user.getLastLoginTime());
    values.put("IS_FAST", user.isFast() ? 1 : 0);
    // When shouldSaveEncrypted() is false, the encrypted columns are omitted and stay NULL in the
    // new row.
    if (com.dorrevik.data.UrlBuilder.shouldSaveEncrypted())
      values.put("ENCRYPTED_STR_V4", user.getEncryptedStrV4());
    values.put("AVATAR", user.getAvatar());
    values.put("PH", user.getPh());
    if (com.dorrevik.data.UrlBuilder.shouldSaveEncrypted())
      values.put("ENCRYPTED_STR_V4_5", user.getEncryptedStrV45());
    values.put("LAST_LOGIN_TYPE", user.getLastLoginType());
    long row = insertRow(values);
    // SQLiteDatabase.insert returns -1 on failure and insertRow returns 0 on a caught exception;
    // the first row id is 1, so row > 0 separates success from both failure values.
    return row > 0;
  }

  /**
   * 查询历史账号
   * 
   * @param projection
   *          查询的列
   * @param where
   *          查询条件
   * @param whereArgs
   *          查询条件
   * @param sortOrder
   *          排序
   * @return 游标，失败时为 null
   */
  private static Cursor queryUsers(String[] projection, String where,
      String[] whereArgs, String sortOrder) {
    // Returns null when the account file is not open or the query throws; otherwise the caller
    // owns the cursor and must close it.
    if (sUserDb == null) {
      return null;
    }
    Cursor cursor = null;
    try {
      cursor = sUserDb.query(USER_TABLE, projection, where, whereArgs, null,
          null, sortOrder);
    } catch (Exception e) {
      cursor = null;
    }
    return cursor;
  }

  /**
   * 添加历史帐号
   * 
   * @param values
   *          帐号值
   * @return 插入行的ID
   */
  private long insertRow(ContentValues values) {
    // The guard checks mHelper, not sUserDb; with sUserDb null the insert throws, the exception is
    // caught, and 0 is returned. SQLiteDatabase.insert itself returns -1 for rows it rejects, such
    // as a duplicate MID.
    if (mHelper == null) {
      return 0;
    }
    long rowID = 0;
    try {
      rowID = sUserDb.insert(USER_TABLE, null, values);
    } catch (Exception e) {
      rowID = 0;
    }
    return rowID;
  }

  /**
   * 同时更新历史帐号中是否有该用户信息 (不更新密码字段)
   * 
   * @param user
   *          用户信息
   */
  private int updateUserFields(UserTO user) {
    // Applies the same field rules as the fallback in updateUser, but without signing the password
    // or attempting an insert. user must not be null, because getMid is called before any check.
    String uid = Long.toString(user.getMid());
    String[] whereArgs =
        new String[] { uid };
    ContentValues contentValues = new ContentValues();
    if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
      contentValues.put("TOKEN", user.getToken());
    }
    if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
      contentValues.put("USERNAME", user.getUserName());
    }
    if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
      contentValues.put("NICKNAME", user.getNickName());
    }
    if (user.getLastLoginTime() > 0) {
      contentValues.put("LAST_LOGIN_TIME",
          user.getLastLoginTime());
    }
    if (!TextUtils.isEmpty(user.getEncryptedStrV4())) {
      if (com.dorrevik.data.UrlBuilder.shouldSaveEncrypted())
        contentValues.put("ENCRYPTED_STR_V4",
            user.getEncryptedStrV4());
    }
    if (!TextUtils.isEmpty(user.getAvatar())) {
      contentValues.put("AVATAR", user.getAvatar());
    }
    if (!TextUtils.isEmpty(user.getPh())) {
      contentValues.put("PH", user.getPh());
    }
    if (!TextUtils.isEmpty(user.getEncryptedStrV45())) {
      if (com.dorrevik.data.UrlBuilder.shouldSaveEncrypted())
        contentValues.put("ENCRYPTED_STR_V4_5",
            user.getEncryptedStrV45());
    }
    contentValues.put("LAST_LOGIN_TYPE", user.getLastLoginType());
    return updateRows(contentValues, "MID=?", whereArgs);
  }

  /**
   * 更新历史帐号
   * 
   * @param values
   *          帐号值
   * @param where
   *          查询条件
   * @param whereArgs
   *          where参数
   * @return 总是 0
   */
  public final int updateRows(ContentValues values, String where,
      String[] whereArgs) {
    if (mHelper == null) {
      return 0;
    }

    int count = 0;
    try {
      // The affected-row count returned by update is not assigned, and errors are swallowed; with
      // mHelper null nothing is written at all.
      sUserDb.update(USER_TABLE, values, where, whereArgs);
    } catch (Exception e) {
    }
    return count;
  }

  /**
   * Deletes the account row with this MID and returns the number removed, or 0 on error or when
   * the instance has been released.
   */
  public final int deleteUser(long mid) {
    String uid = Long.toString(mid);
    try {
      return deleteRows("MID=?",
          new String[] { uid });
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * 删除历史帐号
   * 
   * @param where
   *          查询条件
   * @param whereArgs
   *          where参数
   * @return 删除的行数
   */
  private int deleteRows(String where, String[] whereArgs) {
    // With mHelper null, 0 is returned without touching the file; otherwise the count comes from
    // SQLiteDatabase.delete and any exception is swallowed.
    if (mHelper == null) {
      return 0;
    }

    int count = 0;
    try {
      count = sUserDb.delete(USER_TABLE, where, whereArgs);
    } catch (Exception e) {
    }
    return count;
  }

  /**
   * 存入广告
   * 
   * @param ads
   *          广告列表
   */
  public final void replaceAds(List<AdvTO> ads) {
    // The DELETE runs before the transaction starts and is applied on its own, so a null or empty
    // list leaves the adv table empty. If an insert throws, endTransaction without
    // setTransactionSuccessful rolls back the inserts, but the rows are already gone.
    SQLiteDatabase db;
    try {
      db = mHelper.getWritableDatabase();
      db.execSQL("delete from adv");
      if (ads == null || ads.size() == 0) {
        return;
      }
      db.beginTransaction();
      try {
        for (AdvTO adv : ads) {
          // Numeric fields are bound as text through String.valueOf, because this execSQL form
          // takes the bind arguments as a string array here.
          db.execSQL(
              "insert into adv(id,title,pic,url,scheme_url,trigger_point,lottery_id) values(?,?,?,?,?,?,?)",
              new String[] { String.valueOf(adv.getId()), adv.getTitle(), adv.getPic(),
                  adv.getUrl(), adv.getSchemeUrl(), String.valueOf(adv.getTriggerPoint()),
                  String.valueOf(adv.getLotteryId()) });
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  /**
   * 获取当前公告是否需要显示
   * 
   * @param id
   *          公告id
   * @return 是否需要显示
   */
  public final boolean shouldShowAnnouncement(String id) {
    // Returns true unless a row exists with this id and needshow "0", so an announcement never
    // marked is shown. It returns false when mDb is null or on an exception. Example: after
    // markAnnouncementRead("42"), shouldShowAnnouncement("42") returns false.
    try {
      if (mDb == null) {
        return false;
      }
      boolean isNeedShow = true;
      Cursor cursor = mDb.query("ann_read_flag", null, "id=? and needshow=?",
          new String[] { id, "0" }, null, null, null);
      if (cursor != null) {
        int count = cursor.getCount();
        if (count > 0) {
          if (cursor.moveToFirst()) {
            isNeedShow = false;
          }
        }
        cursor.close();
      }
      return isNeedShow;
    } catch (Exception e) {
      e.printStackTrace();

    }
    return false;
  }

  /**
   * 标记当前公告为已读
   * 
   * @param id
   *          公告id
   */
  public final void markAnnouncementRead(String id) {
    // Sets needshow to 0 for this id, updating the row when one exists and inserting a new row
    // otherwise.
    try {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      Cursor cursor = db.query("ann_read_flag", null, "id=?",
          new String[] { id }, null, null, null);
      ContentValues values = new ContentValues();
      values.put("id", id);
      values.put("needshow", 0);
      if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
        // The stored id is read back with getInt and turned into text again to build the update's
        // WHERE argument.
        int serverID = cursor.getInt(cursor.getColumnIndex("id"));
        db.update("ann_read_flag", values, "id=?",
            new String[] { String.valueOf(serverID) });
      } else {
        db.insert("ann_read_flag", null, values);
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  /**
   * 获取所有广告
   * 
   * @return 所有广告
   */
  public final List<AdvTO> getAllAds() {
    // Returns every cached ad, highest id first; getColumnIndexOrThrow throws
    // IllegalArgumentException for a missing column, which is caught, and the ads read up to that
    // point are returned.
    List<AdvTO> ads = new ArrayList<AdvTO>();
    Cursor cursor = null;
    try {
      cursor =
          mHelper.getReadableDatabase().query("adv", null, null, null, null,
              null, "id desc");
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          AdvTO adv = new AdvTO();
          adv.setId(
              cursor.getInt(cursor.getColumnIndexOrThrow("id")));
          adv.setTitle(
              cursor.getString(cursor.getColumnIndexOrThrow("title")));
          adv.setPic(
              cursor.getString(cursor.getColumnIndexOrThrow("pic")));
          adv.setUrl(
              cursor.getString(cursor.getColumnIndexOrThrow("url")));
          adv.setSchemeUrl(
              cursor.getString(cursor.getColumnIndexOrThrow("scheme_url")));
          adv.setTriggerPoint(
              cursor.getInt(cursor.getColumnIndexOrThrow("trigger_point")));
          // lottery_id is read with getInt and only then widened to long.
          adv.setLotteryId(
              (long) cursor.getInt(cursor.getColumnIndexOrThrow("lottery_id")));
          ads.add(adv);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ads;
  }

  /**
   * 给定一个点，获取点为参数的广告。
   * 
   * @param triggerPoint
   *          点
   * @return 获取点为参数的广告
   */
  public final AdvTO getAdByTriggerPoint(int triggerPoint) {
    // Takes the first ad of the filtered list, so with the id-descending order it is the
    // highest-id ad for that point; null when none matches.
    List<AdvTO> list = getAdsByTriggerPoint(triggerPoint);
    if (list.size() > 0) {
      return list.get(0);
    } else {
      return null;
    }
  }

  /**
   * 给定一个点，获取点为参数的广告（列表）。
   * 
   * @param triggerPoint
   *          点
   * @return 获取点为参数的广告
   */
  public final List<AdvTO> getAdsByTriggerPoint(int triggerPoint) {
    // Reads every ad and filters in Java by exact equality of trigger_point, keeping the
    // id-descending order; for example, a query for point 3 skips rows whose point is 1 or 7.
    List<AdvTO> ads = new ArrayList<AdvTO>();
    Cursor cursor = null;
    try {
      cursor = mHelper.getReadableDatabase().query("adv", null, null, null,
          null, null, "id desc");
      if (cursor != null) {
        AdvTO adv = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          adv = new AdvTO();
          adv.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
          adv.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
          adv.setPic(cursor.getString(cursor.getColumnIndexOrThrow("pic")));
          adv.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
          adv.setSchemeUrl(
              cursor.getString(cursor.getColumnIndexOrThrow("scheme_url")));
          int point = cursor.getInt(cursor.getColumnIndexOrThrow("trigger_point"));
          adv.setTriggerPoint(point);
          adv.setLotteryId(
              (long) cursor.getInt(cursor.getColumnIndexOrThrow("lottery_id")));
          if (triggerPoint == point) {
            ads.add(adv);
          }
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ads;
  }

  /**
   * 存入第三方登录
   * 
   * @param thirdLogins
   *          第三方登录list
   */
  public final void replaceThirdLogins(List<ThirdLoginTO> thirdLogins) {
    // Same pattern as replaceAds: the DELETE is applied outside the transaction, so an empty or
    // null list clears third_login, and a failed insert rolls back only the inserts.
    SQLiteDatabase db;
    try {
      db = mHelper.getWritableDatabase();
      db.execSQL("delete from third_login");
      if (thirdLogins == null || thirdLogins.size() == 0) {
        return;
      }
      db.beginTransaction();
      try {
        for (ThirdLoginTO item : thirdLogins) {
          db.execSQL(
              "insert into third_login(title,login_type,pic,pic_press,url,support) values(?,?,?,?,?,?)",
              new String[] { item.getTitle(), String.valueOf(item.getLoginType()), item.getPic(),
                  item.getPicPress(), item.getUrl(), String.valueOf(item.getSupport()) });
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 获取所有三方登录信息
   * 
   * @return 三方登录信息
   */
  public final List<ThirdLoginTO> getThirdLogins() {
    // The query has no ORDER BY, so rows come back in whatever order SQLite returns them.
    List<ThirdLoginTO> ways = new ArrayList<ThirdLoginTO>();
    Cursor cursor = null;
    try {
      cursor = mHelper.getReadableDatabase().query("third_login", null, null,
          null, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          ThirdLoginTO wayTO = new ThirdLoginTO();
          wayTO.setTitle(
              cursor.getString(cursor.getColumnIndexOrThrow("title")));
          wayTO.setLoginType(
              cursor.getInt(cursor.getColumnIndexOrThrow("login_type")));
          wayTO.setPic(
              cursor.getString(cursor.getColumnIndexOrThrow("pic")));
          wayTO.setPicPress(
              cursor.getString(cursor.getColumnIndexOrThrow("pic_press")));
          wayTO.setUrl(
              cursor.getString(cursor.getColumnIndexOrThrow("url")));
          wayTO.setSupport(
              cursor.getInt(cursor.getColumnIndexOrThrow("support")));
          ways.add(wayTO);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ways;
  }

  /**
   * 存入第三方注册
   * 
   * @param thirdRegists
   *          第三方注册list
   */
  public final void replaceThirdRegists(List<ThirdRegistTO> thirdRegists) {
    // Same clear-then-insert pattern as replaceThirdLogins, applied to third_regist.
    SQLiteDatabase db;
    try {
      db = mHelper.getWritableDatabase();
      db.execSQL("delete from third_regist");
      if (thirdRegists == null || thirdRegists.size() == 0) {
        return;
      }
      db.beginTransaction();
      try {
        for (ThirdRegistTO item : thirdRegists) {
          db.execSQL(
              "insert into third_regist(title,regist_type,pic,pic_press,url,support) values(?,?,?,?,?,?)",
              new String[] { (item.getTitle()), String.valueOf(item.getRegistType()),
                  item.getPic(), item.getPicPress(), item.getUrl(),
                  String.valueOf(item.getSupport()) });
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 获取所有的第三方注册信息
   * 
   * @return 第三方注册信息
   */
  public final List<ThirdRegistTO> getThirdRegists() {

    // Maps every third_regist row, in SQLite's unspecified order; an exception ends the read and
    // returns the rows collected so far.
    List<ThirdRegistTO> ways = new ArrayList<ThirdRegistTO>();
    Cursor cursor = null;
    try {
      cursor = mHelper.getReadableDatabase().query("third_regist", null, null,
          null, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          ThirdRegistTO wayTO = new ThirdRegistTO();
          wayTO.setTitle(
              cursor.getString(cursor.getColumnIndexOrThrow("title")));
          wayTO.setRegistType(
              cursor.getInt(cursor.getColumnIndexOrThrow("regist_type")));
          wayTO.setPic(
              cursor.getString(cursor.getColumnIndexOrThrow("pic")));
          wayTO.setPicPress(
              cursor.getString(cursor.getColumnIndexOrThrow("pic_press")));
          wayTO.setUrl(
              cursor.getString(cursor.getColumnIndexOrThrow("url")));
          wayTO.setSupport(
              cursor.getInt(cursor.getColumnIndexOrThrow("support")));
          ways.add(wayTO);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ways;

  }

  /**
   * 保存系统消息
   * 
   * @param systemMessage
   *          系统消息列表
   */
  private void saveSystemMessages(List<SystemMessageTO> systemMessage) {
    // Clears systemmsg for every category, unlike replaceSystemMessages, then inserts. Items whose
    // getMessage() is null are skipped, and the read flag comes from the wrapper item, not from
    // the message.
    SQLiteDatabase db;
    try {
      db = mHelper.getWritableDatabase();
      db.execSQL("delete from systemmsg");
      if (systemMessage == null || systemMessage.size() == 0) {
        return;
      }
      db.beginTransaction();
      try {
        MessageTO messageTO = null;
        for (SystemMessageTO item : systemMessage) {
          messageTO = item.getMessage();
          if (messageTO != null) {
            db.execSQL(
                "insert into systemmsg(id,sender_nickname,title,url,business_category,content,contentText,publish_time,read,media_type, media_url, media_file_size, media_duration) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new String[] {
                    messageTO.getId(),
                    messageTO.getSenderNickname(),
                    messageTO.getTitle(),
                    messageTO.getUrl(),
                    String.valueOf(messageTO.getBusinessCategory()),
                    messageTO.getContent(),
                    messageTO.getContentText(),
                    String.valueOf(messageTO.getPublishTime()),
                    String.valueOf(item.getReadState()),
                    String.valueOf(messageTO.getMediaType()),
                    messageTO.getMediaUrl(),
                    String.valueOf(messageTO.getMediaFileSize()),
                    String.valueOf(messageTO.getMediaDuration()) });
          }
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  /**
   * 获取所有的系统消息
   * 
   * @return MessageTO的列表
   */
  private List<MessageTO> getSystemMessages() {
    // Sorting on "read ASC, publish_time DESC" puts lower read values first and newer messages
    // first within each. Example: rows (read 0, time 100), (read 1, time 300) and (read 0, time
    // 200) come back in the order 200, 100, 300. Exceptions here are swallowed without being
    // printed.
    List<MessageTO> messages = new ArrayList<MessageTO>();
    Cursor cursor = null;
    try {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      // 按已读未读.接受消息时间排序

      cursor = db.query("systemmsg", null, null,
          null, null, null,
          "read ASC,publish_time DESC");

      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          MessageTO systemMessage = new MessageTO();
          systemMessage.setId(
              cursor.getString(cursor.getColumnIndexOrThrow("id")));
          systemMessage.setSenderNickname(
              cursor.getString(cursor.getColumnIndexOrThrow("sender_nickname")));
          systemMessage.setTitle(
              cursor.getString(cursor.getColumnIndexOrThrow("title")));
          systemMessage.setUrl(
              cursor.getString(cursor.getColumnIndexOrThrow("url")));
          systemMessage.setContent(
              cursor.getString(cursor.getColumnIndexOrThrow("content")));
          systemMessage.setContentText(
              cursor.getString(cursor.getColumnIndexOrThrow("contentText")));

          final String publishTime =
              cursor.getString(cursor.getColumnIndexOrThrow("publish_time"));
          long publicTime = 0;
          try {
            // publish_time is stored as the text of a long; a value that does not parse, including
            // NULL, becomes 0 instead of stopping the read.
            publicTime = Long.parseLong(publishTime);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
          systemMessage.setPublishTime(publicTime);
          systemMessage.setBusinessCategory(cursor.getInt(cursor.getColumnIndexOrThrow("business_category")));
          systemMessage.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")));
          // The media columns use getColumnIndex rather than getColumnIndexOrThrow.
          systemMessage.setMediaType(
              cursor.getInt(cursor.getColumnIndex("media_type")));
          systemMessage.setMediaUrl(
              cursor.getString(cursor.getColumnIndex("media_url")));
          systemMessage.setMediaFileSize(
              cursor.getLong(cursor.getColumnIndex("media_file_size")));
          systemMessage.setMediaDuration(
              cursor.getLong(cursor.getColumnIndex("media_duration")));
          messages.add(systemMessage);
          cursor.moveToNext();
        }

      }
    } catch (Exception e) {
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return messages;
  }

  /**
   * 按分类保存系统消息
   * 
   * @param systemMessages
   *          系统消息列表
   * @param businessCategory
   *          消息分类
   */
  public final void replaceSystemMessages(List<SystemMessageTO> systemMessages,
      String businessCategory) {
    // Deletes only rows whose business_category equals the argument, then inserts each message
    // with its own category. A message carrying a different category is therefore added next to
    // that category's existing rows without clearing them. A null argument is bound as the text
    // "null".
    SQLiteDatabase db;
    try {
      db = mHelper.getWritableDatabase();
      db.execSQL("delete from systemmsg where business_category= ?",
          new String[] { String.valueOf(businessCategory) });
      if (systemMessages == null || systemMessages.size() == 0) {
        return;
      }
      db.beginTransaction();
      try {
        MessageTO messageTO = null;
        for (SystemMessageTO item : systemMessages) {
          messageTO = item.getMessage();
          if (messageTO != null) {
            db.execSQL(
                "insert into systemmsg(id,sender_nickname,title,url,business_category,content,contentText,publish_time,read,media_type, media_url, media_file_size, media_duration) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new String[] {
                    messageTO.getId(),
                    messageTO.getSenderNickname(),
                    messageTO.getTitle(),
                    messageTO.getUrl(),
                    String.valueOf(messageTO.getBusinessCategory()),
                    messageTO.getContent(),
                    messageTO.getContentText(),
                    String.valueOf(messageTO.getPublishTime()),
                    String.valueOf(item.getReadState()),
                    String.valueOf(messageTO.getMediaType()),
                    messageTO.getMediaUrl(),
                    String.valueOf(messageTO.getMediaFileSize()),
                    String.valueOf(messageTO.getMediaDuration()) });
          }
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  /**
   * 从数据库读取公告信息
   * 
   * @param businessCategory
   *          消息分类
   * @return 公告列表
   */
  private List<AnnouncementDetailTO> getAnnouncements(String businessCategory) {
    // Reads only the title, URL, content, text and publish time of the given category, with no
    // ORDER BY; exceptions are swallowed silently, and the rows read before the error are
    // returned.
    List<AnnouncementDetailTO> systemMessages =
        new ArrayList<AnnouncementDetailTO>();
    Cursor cursor = null;
    try {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      cursor = db.query("systemmsg", null,
          "business_category=?",
          new String[] { businessCategory }, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          AnnouncementDetailTO announcementDetailTO = new AnnouncementDetailTO();
          announcementDetailTO.setTitle(
              cursor.getString(cursor.getColumnIndexOrThrow("title")));
          announcementDetailTO.setUrl(
              cursor.getString(cursor.getColumnIndexOrThrow("url")));
          announcementDetailTO.setContent(
              cursor.getString(cursor.getColumnIndexOrThrow("content")));
          announcementDetailTO.setContentText(
              cursor.getString(cursor.getColumnIndexOrThrow("contentText")));
          final String publishTime =
              cursor.getString(cursor.getColumnIndexOrThrow("publish_time"));
          long publicTime = 0;
          try {
            publicTime = Long.parseLong(publishTime);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
          announcementDetailTO.setPublishTime(publicTime);
          systemMessages.add(announcementDetailTO);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return systemMessages;
  }

  /**
   * 按分类读取数据库中的系统消息
   * 
   * @param businessCategory
   *          消息分类
   * @return MessageTO的列表
   */
  public final List<MessageTO> getMessagesByCategory(String businessCategory) {
    // Same mapping and "read ASC, publish_time DESC" order as getSystemMessages, restricted to one
    // business_category; unlike that method, exceptions are printed.
    List<MessageTO> systemMessages = new ArrayList<MessageTO>();
    Cursor cursor = null;
    try {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      // 按已读未读、接受消息时间排序
      cursor = db.query("systemmsg", null, "business_category=?",
          new String[] { businessCategory }, null, null,
          "read ASC,publish_time DESC");
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          MessageTO systemMessage = new MessageTO();
          systemMessage.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
          systemMessage.setSenderNickname(cursor.getString(cursor.getColumnIndexOrThrow("sender_nickname")));
          systemMessage.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
          systemMessage.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
          systemMessage.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
          systemMessage.setContentText(cursor.getString(cursor.getColumnIndexOrThrow("contentText")));
          final String publishTime =
              cursor.getString(cursor.getColumnIndexOrThrow("publish_time"));
          long publicTime = 0;
          try {
            publicTime = Long.parseLong(publishTime);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
          systemMessage.setPublishTime(publicTime);
          systemMessage.setBusinessCategory(cursor.getInt(cursor.getColumnIndexOrThrow("business_category")));
          systemMessage.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")));
          systemMessage.setMediaType(
              cursor.getInt(cursor.getColumnIndex("media_type")));
          systemMessage.setMediaUrl(
              cursor.getString(cursor.getColumnIndex("media_url")));
          systemMessage.setMediaFileSize(
              cursor.getLong(cursor.getColumnIndex("media_file_size")));
          systemMessage.setMediaDuration(
              cursor.getLong(cursor.getColumnIndex("media_duration")));
          systemMessages.add(systemMessage);
          cursor.moveToNext();

        }

      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return systemMessages;
  }

  /**
   * 删除数据库中所有系统消息
   * 
   * @return 删除的行数
   */
  public final int deleteSystemMessages() {
    try {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      // A null WHERE clause makes delete remove every row and return the number removed.
      int result = db.delete("systemmsg", null, null);
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * 存入悬浮菜单项
   * 
   * @param meunItems
   *          　菜单列表.
   */
  public final void replaceFloatMenuItems(List<FloatMenuItemTO> meunItems) {
    // Each URL is passed through UrlBuilder.buildUrl before it is stored, so getFloatMenuItems
    // returns built URLs. Unlike the other replace methods, an insert error is caught inside the
    // transaction: it is printed, setTransactionSuccessful is skipped, and endTransaction rolls
    // back every insert while the emptied table stays empty.
    SQLiteDatabase db;
    try {
      db = mHelper.getWritableDatabase();
      db.execSQL("delete from menu");
      if (meunItems == null || meunItems.size() == 0) {
        return;
      }
      db.beginTransaction();
      try {
        for (FloatMenuItemTO item : meunItems) {
          String url = com.dorrevik.data.UrlBuilder.buildUrl(item.getUrl());
          db.execSQL(
              "insert into menu(action,pic,pic_press,title,long_title,url,support,trigger_point, id) values(?,?,?,?,?,?,?,?,?)",
              new String[] { String.valueOf(item.getAction()), item.getPic(), item.getPicPress(),
                  item.getTitle(), item.getLongTitle(), url, item.getSupport(),
                  String.valueOf(item.getTriggerPoint()), String.valueOf(item.getId()) });
        }
        db.setTransactionSuccessful();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  /**
   * 根据调用类型获取菜单
   * 
   * @param mActionType
   *          Float的调用类型
   * @return 触发点与调用类型匹配的菜单项
   */
  public final List<FloatMenuItemTO> getFloatMenuItems(int mActionType) {

    // Only rows with support=1 are read, and trigger_point is tested as a bit mask. Example:
    // trigger 6 (binary 110) matches an action type of 2 because 6 & 2 = 2, but not an action type
    // of 1 because 6 & 1 = 0; an action type of 0 matches nothing.
    List<FloatMenuItemTO> ways = new ArrayList<FloatMenuItemTO>();
    Cursor cursor = null;
    try {
      cursor = mHelper.getReadableDatabase().query("menu", null, "support=1",
          null, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          int trigger =
              cursor.getInt(cursor.getColumnIndexOrThrow("trigger_point"));
          if ((trigger & mActionType) != 0) {
            FloatMenuItemTO wayTO = new FloatMenuItemTO();
            wayTO.setAction(
                cursor.getInt(cursor.getColumnIndexOrThrow("action")));
            wayTO.setPic(
                cursor.getString(cursor.getColumnIndexOrThrow("pic")));
            wayTO.setPicPress(
                cursor.getString(cursor.getColumnIndexOrThrow("pic_press")));
            wayTO.setTitle(
                cursor.getString(cursor.getColumnIndexOrThrow("title")));
            wayTO.setLongTitle(
                cursor.getString(cursor.getColumnIndexOrThrow("long_title")));
            wayTO.setUrl(
                cursor.getString(cursor.getColumnIndexOrThrow("url")));
            wayTO.setSupport(
                cursor.getString(cursor.getColumnIndexOrThrow("support")));
            wayTO.setTriggerPoint(trigger);
            wayTO.setId(
                cursor.getInt(cursor.getColumnIndex("id")));
            ways.add(wayTO);
          }
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return ways;
  }

  /**
   * 将指定的系统消息标记为已读
   * 
   * @param serverIDS
   *          消息ID列表
   */
  private void markMessagesRead(List<String> serverIDS) {
    // Sets read=1 on each listed id with a separate update and no transaction, so an error partway
    // leaves the earlier ids marked; ids with no row change nothing, and a null list ends at the
    // loop with the exception caught.
    SQLiteDatabase db;
    try {
      db = mHelper.getWritableDatabase();
      for (String serverID : serverIDS) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update("systemmsg", values, "id=?",
            new String[] { String.valueOf(serverID) });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same per-user upsert as setUnreadCount, applied to the "timestamp" table: it inserts when the
   * current user's mid has no row and updates otherwise, and returns false when there is no user,
   * the cursor is null, the write returns -1, or an exception occurs.
   */
  private boolean saveTimestamp(String timestamp) {
    UserTO userTO = Util.getUserTO(sContext);
    if (userTO == null) {
      return false;
    }
    String mid = String.valueOf(userTO.getMid());

    boolean result = true;
    Cursor cursor = null;
    try {
      SQLiteDatabase db = mHelper.getWritableDatabase();
      cursor = db.query("timestamp", null, "mid=?",
          new String[] { mid }, null, null, null);
      long rid = -1;
      if (cursor == null) {
        return false;
      } else if (!cursor.moveToFirst()) {
        ContentValues values = new ContentValues();
        values.put("MID", mid);
        values.put("TIMESTAMP", timestamp);
        rid = db.insert("timestamp", null, values);
      } else {
        ContentValues values = new ContentValues();
        values.put("TIMESTAMP", timestamp);
        rid = db.update("timestamp", values, "mid = " + mid, null);
      }
      if (rid == -1) {
        result = false;
      }
    } catch (Exception e) {
      result = false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Returns the stored timestamp text; "-1" when there is no current user, no row, or an empty
   * value; null on exception.
   */
  private synchronized String getTimestamp() {
    String result = null;
    UserTO userTO = Util.getUserTO(sContext);
    if (userTO == null) {
      return "-1";
    }
    String mid = String.valueOf(userTO.getMid());
    Cursor cursor = null;
    try {
      SQLiteDatabase db = mHelper.getReadableDatabase();
      cursor = db.query("timestamp", null, "mid=?",
          new String[] { mid }, null, null, null);
      if (cursor == null) {
        return "-1";
      } else if (!cursor.moveToFirst()) {
        return "-1";
      } else {
        result =
            cursor.getString(cursor.getColumnIndex("TIMESTAMP"));
        if (TextUtils.isEmpty(result)) {
          return "-1";
        }
      }
    } catch (Exception e) {
      result = null;
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * 存入消息中心
   * 
   * @param messageCenters
   *          消息中心列表
   */
  public final void replaceCenterMessages(List<CenterMessageTO> messageCenters) {
    SQLiteDatabase database;
    try {
      database = mHelper.getWritableDatabase();
      database.execSQL("delete from message_center");
      if (messageCenters == null || messageCenters.size() == 0) {
        return;
      }
      database.beginTransaction();
      try {
        for (CenterMessageTO item : messageCenters) {
          // MessageCenterColumns.getColumnNames() must name 13 columns in the same order as the 13
          // bound values below; a count mismatch makes execSQL throw, which is caught after
          // endTransaction rolls back, leaving message_center empty.
          database.execSQL("insert into message_center"
                  + "(" + MessageCenterColumns.getColumnNames() + ")"
                  + " values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
              new String[] { String.valueOf(item.getId()), item.getName(), item.getIcon(),
                  String.valueOf(item.getLatestMsgTime()), item.getLatestMsgContent(),
                  (item.getNewMsgNum()),
                  String.valueOf(item.getSenderMid()), item.getSessionId(),
                  String.valueOf(item.getMediaType()), item.getMediaUrl(),
                  String.valueOf(item.getMediaFileSize()), String.valueOf(item.getMediaDuration()),
                  item.getMediaObjId() });
        }
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 获取所有消息
   * 
   * @return 返回消息列表
   */
  public final List<CenterMessageTO> getCenterMessages() {
    // Each row's id comes from the "_id" column; rows keep SQLite's unspecified order because no
    // ORDER BY is given.
    List<CenterMessageTO> messageCenters = new ArrayList<CenterMessageTO>();
    Cursor cursor = null;
    try {
      cursor = mHelper.getReadableDatabase().query(
          "message_center", null, null, null, null, null, null);
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          CenterMessageTO messageCenter = new CenterMessageTO();

          messageCenter.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
          messageCenter.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
          messageCenter.setIcon(cursor.getString(cursor.getColumnIndexOrThrow("icon")));
          messageCenter.setLatestMsgTime(cursor.getLong(cursor.getColumnIndexOrThrow("latest_msg_time")));
          messageCenter.setLatestMsgContent(cursor.getString(cursor.getColumnIndexOrThrow("latest_msg_content")));
          messageCenter.setNewMsgNum(cursor.getString(cursor.getColumnIndexOrThrow("new_msg_num")));
          messageCenter.setSenderMid(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("sender_mid"))));
          messageCenter.setSessionId(cursor.getString(cursor.getColumnIndexOrThrow("session_id")));
          messageCenter.setMediaType(
              cursor.getInt(cursor.getColumnIndex("media_type")));
          messageCenter.setMediaUrl(
              cursor.getString(cursor.getColumnIndex("media_url")));
          messageCenter.setMediaFileSize(
              cursor.getLong(cursor.getColumnIndex("media_file_size")));
          messageCenter.setMediaDuration(
              cursor.getLong(cursor.getColumnIndex("media_duration")));
          messageCenter.setMediaObjId(
              cursor.getString(cursor.getColumnIndex("media_obj_id")));
          messageCenters.add(messageCenter);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (null != cursor) {
        cursor.close();
      }
    }
    return messageCenters;
  }

  /**
   * 存入站内私信
   * 
   * @param list
   *          私信列表
   * @param sessionId
   *          会话ID
   */
  public final void replaceSiteMessages(List<SiteMessageDetailListTO> list,
      String sessionId) {
    // Deletes only the rows of this sessionId, then inserts the list. The first bound value is
    // always "1", sessionId is bound last, and isNotice is stored as the text "true" or "false",
    // which getSiteMessages compares against.
    SQLiteDatabase database;
    try {
      database = mHelper.getWritableDatabase();
      database.execSQL("delete from message_site"
          + "  where sessionId = ?",
          new String[] { String.valueOf(sessionId) });
      if (list == null || list.size() == 0) {
        return;
      }
      database.beginTransaction();
      try {
        for (SiteMessageDetailListTO item : list) {
          database.execSQL("insert into message_site("
                  + MessageSiteColumns.getColumnNames() + ")"
                  + " values(?,?,?,?,?,?,?,?,?,?,?)",
              new String[] { "1", item.getContent(),
                  String.valueOf(item.getCreateTime()),
                  String.valueOf(item.isNotice()), item.getObjId(),
                  String.valueOf(item.getReadStatus()),
                  String.valueOf(item.getReceiveMid()),
                  String.valueOf(item.getSendMid()),
                  String.valueOf(item.getSourceId()),
                  String.valueOf(item.getSendTag()), sessionId });
        }
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 获取所有消息
   * 
   * @param sessionId
   *          会话ID
   * @return 消息列表
   */
  public final List<SiteMessageDetailListTO> getSiteMessages(String sessionId) {
    // Returns the stored messages of one session, in SQLite's unspecified order; an exception ends
    // the read, and the messages collected so far are returned.
    List<SiteMessageDetailListTO> list = new ArrayList<SiteMessageDetailListTO>();
    Cursor cursor = null;
    try {
      cursor =
          mHelper.getReadableDatabase().rawQuery("select * from message_site"
              + " where sessionId = ?",
              new String[] { String.valueOf(sessionId) });
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          SiteMessageDetailListTO message = new SiteMessageDetailListTO();

          message.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow("createTime")));
          message.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
          String flag = cursor.getString(cursor.getColumnIndexOrThrow("isNotice"));
          // Only the exact text "true" sets the notice flag; a NULL isNotice makes equals throw,
          // which ends the read through the catch below.
          if (flag.equals("true")) {
            message.setNotice(true);
          } else {
            message.setNotice(false);
          }
          message.setObjId(cursor.getString(cursor.getColumnIndexOrThrow("objId")));
          message.setReadStatus(cursor.getInt(cursor.getColumnIndexOrThrow("readStatus")));
          message.setReceiveMid(cursor.getLong(cursor.getColumnIndexOrThrow("receiveMid")));
          message.setSendMid(cursor.getLong(cursor.getColumnIndexOrThrow("sendMid")));
          message.setSourceId(cursor.getInt(cursor.getColumnIndexOrThrow("sourceId")));
          message.setSendTag(cursor.getInt(cursor.getColumnIndexOrThrow("sendTag")));
          list.add(message);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return list;
  }

}
