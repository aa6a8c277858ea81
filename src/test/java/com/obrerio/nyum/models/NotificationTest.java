/*
 * Checks getFormattedDateTime in GMT+8 as d/M/yyyy h.mm with lowercase am/pm. A zero start gives
 * null, and a zero end shows the start alone. A same-day end follows " -  ", while an end on
 * another day goes on a new line with its date.
 */
package com.obrerio.nyum.models;

import org.junit.Test;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NotificationTest {

    /**
     * Builds epoch millis for March 2024 at +08:00, so expectations don't depend on the JVM's
     * zone.
     */
    private static long gmt8(int day, int hour, int minute) {
        return ZonedDateTime.of(2024, 3, day, hour, minute, 0, 0, ZoneOffset.ofHours(8)).toInstant().toEpochMilli();
    }

    private static String format(long start, long end) {
        return new Notification(1, 1, "t", "d", "loc", start, end, 0, false, false, false).getFormattedDateTime();
    }

    @Test
    public void formatsEventTimesInGmtPlus8() {
        assertNull(format(0, gmt8(5, 10, 0)));
        assertEquals("5/3/2024 1.05pm", format(gmt8(5, 13, 5), 0));
        assertEquals("5/3/2024 12.00pm -  12.45pm", format(gmt8(5, 12, 0), gmt8(5, 12, 45)));
        assertEquals("5/3/2024 11.00pm - \n6/3/2024 12.30am", format(gmt8(5, 23, 0), gmt8(6, 0, 30)));
        assertEquals("1/3/2024 12.10am -  9.00am", format(gmt8(1, 0, 10), gmt8(1, 9, 0)));
    }
}
