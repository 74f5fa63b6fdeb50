/*
 * Keeps one SQLiteOpenHelper for the network cache database and creates its single table the first
 * time the file is opened.
 */
package com.elmetia.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;

/**
 * Opens elmetia_network_cache.db at schema version 1. The table holds one row per url, which is
 * UNIQUE, and every row needs both expire_time and data.
 */
public class CacheDbHelper extends SQLiteOpenHelper {

    public static CacheDbHelper instance;

    /**
     * The context from the first call builds the instance; contexts passed to later calls are
     * ignored.
     */
    public static synchronized CacheDbHelper getInstance(Context context) {
        if (null == instance) {
            instance = new CacheDbHelper(context, "elmetia_network_cache.db", null, 1);
        }
        return instance;
    }

    public CacheDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    synchronized public void onCreate(final SQLiteDatabase db) {
        if (null != db) {
            db.setLocale(Locale.getDefault());
            // The statement uses IF NOT EXISTS, so running it against a table that already exists
            // changes nothing.
            StringBuffer strbuf = new StringBuffer(50);
            strbuf.append("CREATE TABLE IF NOT EXISTS ");
            strbuf.append("cache");
            strbuf.append(" (");
            strbuf.append("url");
            strbuf.append(" TEXT UNIQUE NOT NULL,");
            strbuf.append("expire_time");
            strbuf.append(" BIGINT NOT NULL,");
            strbuf.append("data");
            strbuf.append(" BLOB NOT NULL );");
            final String sql = strbuf.toString();

            Log.v("KTNetDBHelper", "SQL=" + sql);

            db.execSQL(sql);
        }
    }

    /**
     * getInstance always passes version 1, so this runs only if that number is raised, and even
     * then the table is left as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
