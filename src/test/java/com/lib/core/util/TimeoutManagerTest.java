/*
 * Checks that TimeoutManager runs tasks by due time rather than by scheduling order, goes on after
 * a task throws, skips a cancelled task and runs nothing early.
 */
package com.lib.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimeoutManagerTest {

    @Test
    public void tasksRunInDueOrderPastAFailingOneAndCancelledOnesNever() throws Exception {
        final List<String> ran = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        long now = System.currentTimeMillis();
        // Scheduled first but due last. Its latch lets the test wait for the whole run.
        TimeoutManager.schedule(now + 300, () -> { ran.add("c"); done.countDown(); });
        TimeoutManager.schedule(now + 100, () -> ran.add("a"));
        TimeoutManager.Task cancelled = TimeoutManager.schedule(now + 150, () -> ran.add("x"));
        // If this exception stopped the queue, "b" and "c" would never run.
        TimeoutManager.schedule(now + 200, () -> { throw new IllegalStateException("broken task"); });
        TimeoutManager.schedule(now + 250, () -> ran.add("b"));
        TimeoutManager.cancel(cancelled);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a", "b", "c"), ran);
        // Shows "c" did not run before its due time.
        assertTrue(System.currentTimeMillis() >= now + 300);
    }
}
