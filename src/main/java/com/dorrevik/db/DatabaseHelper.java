/*
 * Creates the helper database file through SQLiteOpenHelper, which calls onCreate only when the
 * file does not yet exist. onCreate builds every table in one pass, and several tables mirror the
 * JSON classes column for column, for example third_login and third_regist follow ThirdLoginTO and
 * ThirdRegistTO. Because VERSION is 1 and onUpgrade is empty, a changed onCreate only reaches new
 * installs, and existing files keep their old tables.
 */
package com.dorrevik.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's helper database: ads, log-in methods, announcements, messages and menus, as
 * DatabaseUtil reads them. The user table lives in a file of its own (DatabaseUtil).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "dorrevik_sdk.db";
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // unread and timestamp are keyed by MID, so each holds at most one row per MID.
        db.execSQL("create table unread (MID integer primary key, UNREAD varchar(20))");
        db.execSQL("create table timestamp (MID integer primary key, TIMESTAMP integer)");
        // adv, third_login, third_regist, systemmsg and menu have no primary key, so the same row
        // can be inserted twice and readers see every copy.
        db.execSQL("create table adv (id integer, title varchar(200), pic varchar(800), url varchar(800),"
                + " scheme_url varchar(800), trigger_point integer, lottery_id integer)");
        db.execSQL("create table ann_read_flag (id varchar(100) primary key, needshow integer)");
        db.execSQL("create table third_login (title varchar(100), login_type integer, pic varchar(800),"
                + " pic_press varchar(800), url varchar(800), support integer)");
        db.execSQL("create table third_regist (title varchar(100), regist_type integer, pic varchar(800),"
                + " pic_press varchar(800), url varchar(800), support integer)");
        // The column contentText is camelCase while every other column here follows the snake_case
        // JSON keys.
        db.execSQL("create table systemmsg (id varchar(100), sender_nickname varchar(100), title varchar(200),"
                + " url varchar(800), business_category integer, content text, contentText text,"
                + " publish_time integer, read integer, media_type integer, media_url varchar(800),"
                + " media_file_size integer, media_duration integer)");
        db.execSQL("create table menu (action integer, pic varchar(800), pic_press varchar(800),"
                + " title varchar(100), long_title varchar(200), url varchar(800), support varchar(20),"
                + " trigger_point integer, id integer)");
        // For comma-joined names, replace turns each comma into " text," and the closing " text"
        // types the last column, so every column is text. For example, "a,b" becomes "a text,b
        // text".
        db.execSQL("create table message_center (" + MessageCenterColumns.getColumnNames().replace(",", " text,")
                + " text)");
        db.execSQL("create table message_site (" + MessageSiteColumns.getColumnNames().replace(",", " text,")
                + " text)");
    }

    /**
     * Empty, so a version change leaves the existing tables and their rows untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
