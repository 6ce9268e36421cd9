/*
 * Checks how Statistic batches counters and v3 events toward the backend. Increments and events
 * pile up in queues, and a timed flush sends them. While routing is not open, a flush is held back
 * and its items wait for the next one. The second test sends new items while an earlier batch's
 * answers are still pending, and checks that they go in a later batch without anything being
 * counted as lost.
 */
package com.zaltaria.utils.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltaria.BackendTestSupport;
import com.zaltaria.utils.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BaseStatisticTest extends BackendTestSupport {

    /**
     * Builds the single-key map that addEventV3 takes, with the event's name under "name".
     */
    private static HashMap<String, String> event(String name) {
        HashMap<String, String> event = new HashMap<>();
        event.put("name", name);
        return event;
    }

    /**
     * Returns the names of the events the backend received that start with the prefix, in arrival
     * order, so events from elsewhere do not affect the counts.
     */
    private List<String> events(String prefix) {
        return backend.statEvents().stream().map(e -> e.get("name"))
                .filter(n -> n != null && n.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void eventsWaitForTheBatchAndThoseThatCouldNotGoOutGoWithTheNext() {
        Statistic statistic = Statistic.getInstance();
        statistic.increment("batch_open", 2);
        statistic.increment("batch_like", 3);
        statistic.addEventV3(event("batch_first"));

        // the first flush (after 10 s) is held back: routing is not open yet
        runUntil(() -> false, 11000);
        assertFalse(backend.statCounters().containsKey("batch_open"));
        assertTrue(events("batch_").isEmpty());

        // Locking this persisted key is what opens routing in these tests, so the next flush can
        // go out.
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        statistic.addEventV3(event("batch_second"));
        // Both the held items and the new event arrive together within 20 s, the held ones first.
        assertTrue(runUntil(() -> backend.statCounters().containsKey("batch_like") && events("batch_").size() == 2, 20000));
        assertEquals(Long.valueOf(2), backend.statCounters().get("batch_open"));
        assertEquals(Long.valueOf(3), backend.statCounters().get("batch_like"));
        assertEquals(List.of("batch_first", "batch_second"), events("batch_"));

        // sent once: the next round finds the queues empty
        runUntil(() -> false, 11000);
        // The counter stays at 2 after another round, so a sent batch is neither repeated nor
        // added again.
        assertEquals(Long.valueOf(2), backend.statCounters().get("batch_open"));
        assertEquals(2, events("batch_").size());
    }

    @Test
    public void eventsAddedWhileABatchIsOnItsWayGoWithTheNext() throws Exception {
        SharedPrefs.getPersistInstance().lock("international_set_from_query");
        Statistic statistic = Statistic.getInstance();
        statistic.increment("late_open", 1);
        statistic.addEventV3(event("late_first"));

        // the batches arrive, but their answers wait on the main looper, which nothing runs yet
        long end = System.currentTimeMillis() + 20000;
        while (!(backend.statCounters().containsKey("late_open") && events("late_").size() == 1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(List.of("late_first"), events("late_"));
        // These are queued while the first batch's answers are still pending.
        statistic.increment("late_like", 1);
        statistic.addEventV3(event("late_second"));
        Thread.sleep(1000);

        // Running the looper now lets the pending answers be handled, and the late items go out in
        // the next batch.
        assertTrue(runUntil(() -> backend.statCounters().containsKey("late_like") && events("late_").size() == 2, 25000));
        assertEquals(List.of("late_first", "late_second"), events("late_"));
        // Once every answer has been handled, the count of possibly lost events falls back to 0.
        assertTrue(runUntil(() -> statistic.getPossiblyLostEvents() == 0, 5000));
    }
}
