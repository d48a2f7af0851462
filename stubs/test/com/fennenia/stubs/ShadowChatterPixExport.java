/*
 * Stand-in for the game engine's side of the native callback ChatterPixExport.exported(int):
 * a Robolectric shadow that records each result it is told.
 */
package com.fennenia.stubs;

import com.fennenia.chatterpix.ChatterPixExport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ChatterPixExport.class)
public class ShadowChatterPixExport
{
    public static final List<Integer> results = new CopyOnWriteArrayList<Integer>();

    @Implementation
    protected static void exported(int success)
    {
        results.add(success);
    }

    /**
     * Waits until the engine has been told a result, and gives the first one, or -1 on timeout.
     */
    public static int awaitResult(long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while ( results.isEmpty() && System.currentTimeMillis() < end )
            Thread.sleep(20);
        return results.isEmpty() ? -1 : results.get(0);
    }
}
