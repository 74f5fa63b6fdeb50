/*
 * Gives the eleven message_site column names as one comma-separated string for building a
 * statement.
 */
package com.dorrevik.db;

/** The message_site columns, in the order replaceSiteMessages binds its values. */
public class MessageSiteColumns {

    public static String getColumnNames() {
        return "type,content,createTime,isNotice,objId,readStatus,receiveMid,sendMid,sourceId,sendTag,sessionId";
    }
}
