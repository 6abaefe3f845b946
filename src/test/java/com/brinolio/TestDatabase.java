package com.brinolio;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: ClockDatabase is a process-wide singleton that TPApp.onCreate opens only once, but
 * Robolectric gives every test a fresh application and data directory in the same process. This
 * drops the old instance and opens the database of the current test's application.
 */
public final class TestDatabase
{
    private TestDatabase()
    {
    }

    public static ClockDatabase reopen() throws Exception
    {
        Field instance = ClockDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ClockDatabase.init(RuntimeEnvironment.getApplication());
        return ClockDatabase.getInstance();
    }
}
