/*
 * Exercises EventStore's batching and file order directly, with no host app. Events pile up in
 * memory until a batch of two is complete. readOldestEvents returns the oldest written batch, and
 * deleteOldestFile removes it. Two batches written within the same second must both survive.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The offline store: events are kept in memory, written a batch at a time, read back oldest batch
 * first, and each batch is gone once sent; no batch is lost to another.
 */
@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    @Test
    public void batchesAreKeptAndSentOldestFirst() throws Exception {
        // Batches hold two events, as the reads below show.
        EventStore store = new EventStore(5, 10, 2);
        store.addEvent(event("a1"));
        // A single event is not yet a full batch, so nothing is readable.
        assertNull("a batch is written once full", store.readOldestEvents());
        store.addEvent(event("a2"));
        // The pause makes batch a strictly older than b and c. Those two are then written within
        // one second of each other.
        Thread.sleep(1100); // the next batches are a second younger
        for (String type : new String[]{"b1", "b2", "c1", "c2"}) {
            store.addEvent(event(type));
        }

        JSONArray oldest = store.readOldestEvents();
        assertEquals(2, oldest.length());
        assertEquals("a1", oldest.getJSONObject(0).getString("type"));
        // Events read back carry "offline" = "1".
        assertEquals("1", oldest.getJSONObject(0).getString("offline"));
        store.deleteOldestFile();
        // Batches b and c share a second, so their order is not asserted, only that both come
        // back.
        Set<String> next = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            next.add(store.readOldestEvents().getJSONObject(0).getString("type"));
            store.deleteOldestFile();
        }
        assertEquals("batches of one second are both kept", new HashSet<>(Arrays.asList("b1", "c1")), next);
        // After three deletions no batch is left, so the read returns null.
        assertNull(store.readOldestEvents());
    }

    private static JSONObject event(String type) throws Exception {
        return new JSONObject().put("type", type);
    }
}
