/*
 * Supplies the message_center column list as a single comma-separated string of thirteen names,
 * ready to splice into a statement.
 */
package com.dorrevik.db;

/** The message_center columns, in the order replaceCenterMessages binds its values. */
public class MessageCenterColumns {

    public static String getColumnNames() {
        return "_id,name,icon,latest_msg_time,latest_msg_content,new_msg_num,sender_mid,session_id,"
                + "media_type,media_url,media_file_size,media_duration,media_obj_id";
    }
}
