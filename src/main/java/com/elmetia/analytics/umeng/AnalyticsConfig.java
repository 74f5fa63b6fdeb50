package com.elmetia.analytics.umeng;

//////////////////////////////////Config/////////////////////////////
/**
 * <pre>
 *
 * 说明:
 * 类配置
 */
public class AnalyticsConfig {
    /**
     * The two times are in milliseconds, and the other values are counts of events.
     */
    long sessionTimeout = 30000;
    // flush的时间间隔如果加上上次flush的时间小于当前时间，则会进行flush
    long flushInterval = 40000;
    // 每产生多少个事件，进行flush
    int flushThreshold = 30;
    // 保存到文件最大事件个数
    int maxStoredEvents = 200;
    //当事件大于200条时，删除事件的批量
    int trimBatchSize = 50;
}
