/*
 * Checks, under Robolectric, the values the native game reads through CommonUtil: the version
 * string, the OS release and SDK level, and a device id that stays the same across calls and
 * matches what DeviceUuidFactory gives for the application context. It also checks the local date
 * string in a shifted time zone and the store intent that openApp starts.
 */
package com.zenrezo.game.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import java.util.TimeZone;

import org.cocos2dx.cpp.CaveApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The system information that the native game reads through CommonUtil, and its helpers. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void systemInfoForTheGame() {
        assertEquals("1.0", CommonUtil.getVersion());
        assertEquals(Build.VERSION.RELEASE, CommonUtil.getAndroidOSVersion());
        assertEquals(Build.VERSION.SDK_INT, CommonUtil.getAndroidSDKVersion());
        String id = CommonUtil.getUniqueIdentifier();
        assertNotNull(id);
        assertFalse(id.isEmpty());
        assertEquals(id, CommonUtil.getUniqueIdentifier());
        // the id is kept for the install, not only in this process
        assertEquals(id, new org.cocos2dx.cpp.DeviceUuidFactory(CaveApplication.getContextObject()).getUuid());
    }

    @Test
    public void localDateIsOnTheTwentyFourHourClock() {
        TimeZone old = TimeZone.getDefault();
        try {
            // a zone where it is now afternoon, where a 12-hour clock would show another hour
            int off = -12;
            while ((java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() + off + 24) % 24 < 14) off++;
            TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(off)));
            String date = CommonUtil.JNI_getLocationDate();
            int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.ofHours(off)).getHour();
            assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
            // Characters 11 and 12 of the date string hold the hour, which is 14 or later here, so
            // a 12-hour value would fail the comparison.
            int shown = Integer.parseInt(date.substring(11, 13));
            assertTrue(date + " at hour " + hour, shown == hour || shown == (hour + 1) % 24);
        } finally {
            // The default time zone is JVM-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(old);
        }
    }

    @Test
    public void openAppOpensTheStorePageFromTheApplication() {
        CommonUtil.openApp("com.example.game");
        // The intent is read from the application's shadow, so openApp starts it from the
        // application context, and Android requires FLAG_ACTIVITY_NEW_TASK for that, as checked
        // below.
        Intent started = shadowOf((android.app.Application) CaveApplication.getContextObject()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
