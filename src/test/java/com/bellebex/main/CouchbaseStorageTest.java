package com.bellebex.main;

import android.app.Application;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Couchbase Lite's SQLite storage as the app uses it: documents, revisions, attachments, views and
 * live queries. On x86_64 it runs on the served natives, on Linux Arm on the stand-in in stubs/native;
 * the expected key order is the served library's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CouchbaseStorageTest {
    /** View keys in the order the JSON collation puts them (a null key is not indexed). */
    private static final Object[] KEYS_IN_ORDER = {
        false, true, -2.5, 0, 3, 42, 1500000000000L,
        "", "1", "10", "9", "a b", "a_b", "a-b", "apple", "Apple", "b", "banana", "Banana", "cafe", "caf\u00e9",
        "user_12", "user-12", "User12", "zed", "Zed", "\u5f20\u4e09", "\u674e\u56db", "\u738b\u4e94",
        Arrays.asList(0, "z"), Arrays.asList(1), Arrays.asList(1, "x"), Arrays.asList(1, "X"),
        Arrays.asList(1, Arrays.asList(2, 3)), Arrays.asList(2), map("a", 1), map("a", 2, "b", 1)
    };

    private Manager manager;
    private Database db;

    @Before
    public void open() throws Exception {
        manager = new Manager(new AndroidContext(RuntimeEnvironment.getApplication()), Manager.DEFAULT_OPTIONS);
        db = manager.getDatabase("storagecheck");
    }

    @After
    public void close() throws Exception {
        db.delete();
        manager.close();
    }

    @Test
    public void revisionsConflictsAndDeletion() throws Exception {
        Document doc = db.getDocument("doc1");
        SavedRevision first = doc.putProperties(map("type", "card", "n", 1, "title", "Hello \u4e2d\u6587"));
        Map<String, Object> props = new HashMap<>(doc.getProperties());
        props.put("n", 2);
        SavedRevision second = doc.putProperties(props);
        assertTrue(second.getId().startsWith("2-"));
        assertEquals("Hello \u4e2d\u6587", db.getExistingDocument("doc1").getProperty("title"));

        props.put("_rev", first.getId());
        try {
            doc.putProperties(props);
            fail("an update of an old revision must conflict");
        } catch (CouchbaseLiteException e) {
            assertEquals(409, e.getCBLStatus().getCode());
        }

        assertTrue(doc.delete());
        assertNull(db.getExistingDocument("doc1"));
        assertTrue(db.getDocument("doc1").putProperties(map("n", 3)).getId().startsWith("4-"));

        // the winner among conflicting branches comes from the REVID collation: highest generation
        Document conf = db.getDocument("conf");
        conf.putExistingRevision(map("v", "a"), null, Arrays.asList("3-aaa", "2-xxx", "1-one"), null);
        conf.putExistingRevision(map("v", "c"), null,
                Arrays.asList("10-ccc", "9-n", "8-n", "7-n", "6-n", "5-n", "4-n", "3-n", "2-zzz", "1-one"), null);
        conf.putExistingRevision(map("v", "d"), null,
                Arrays.asList("9-ddd", "8-m", "7-m", "6-m", "5-m", "4-m", "3-m", "2-www", "1-one"), null);
        assertEquals("10-ccc", conf.getCurrentRevisionId());
        assertEquals(3, conf.getConflictingRevisions().size());

        conf.purge();
        assertNull(db.getExistingDocument("conf"));
    }

    @Test
    public void attachments() throws Exception {
        Document doc = db.getDocument("att");
        doc.putProperties(map("type", "att"));
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 31 + 7);
        UnsavedRevision rev = doc.createRevision();
        rev.setAttachment("a.bin", "application/octet-stream", new ByteArrayInputStream(data));
        rev.save();
        Attachment back = db.getDocument("att").getCurrentRevision().getAttachment("a.bin");
        assertEquals(70000, back.getLength());
        assertArrayEquals(data, back.getContent().readAllBytes());
    }

    @Test
    public void viewKeysCollateLikeTheServedLibrary() throws Exception {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < KEYS_IN_ORDER.length; i++)
            shuffled.add(i);
        Collections.shuffle(shuffled, new java.util.Random(7));
        for (int i : shuffled)
            db.getDocument(String.format("k%02d", i)).putProperties(map("type", "item", "k", KEYS_IN_ORDER[i], "n", i));
        View view = db.getView("byKey");
        view.setMapReduce((doc, emitter) -> {
            if ("item".equals(doc.get("type")))
                emitter.emit(doc.get("k"), doc.get("n"));
        }, (keys, values, rereduce) -> values.size(), "1");

        List<String> expected = new ArrayList<>();
        for (Object key : KEYS_IN_ORDER)
            expected.add(json(key));
        Query all = view.createQuery();
        all.setMapOnly(true);
        assertEquals(expected, keys(all));

        all.setDescending(true);
        List<String> reversed = new ArrayList<>(expected);
        Collections.reverse(reversed);
        assertEquals(reversed, keys(all));

        Query range = view.createQuery();
        range.setMapOnly(true);
        range.setStartKey("a");
        range.setEndKey("banana");
        range.setInclusiveEnd(false);
        assertEquals(Arrays.asList("\"a b\"", "\"a_b\"", "\"a-b\"", "\"apple\"", "\"Apple\"", "\"b\""), keys(range));

        Query numbers = view.createQuery();
        numbers.setMapOnly(true);
        numbers.setStartKey(0);
        numbers.setEndKey(1e19);
        numbers.setSkip(1);
        numbers.setLimit(3);
        assertEquals(Arrays.asList("3", "42", "1500000000000"), keys(numbers));

        Query arrays = view.createQuery();
        arrays.setMapOnly(true);
        arrays.setDescending(true);
        arrays.setStartKey(Arrays.asList(1, map()));
        arrays.setEndKey(Arrays.asList(1));
        assertEquals(Arrays.asList("[1,[2,3]]", "[1,\"X\"]", "[1,\"x\"]", "[1]"), keys(arrays));

        Query byKeys = view.createQuery();
        byKeys.setMapOnly(true);
        byKeys.setKeys(Arrays.asList("apple", 42, Arrays.asList(1, "x"), "missing", "\u674e\u56db"));
        assertEquals(Arrays.asList("\"apple\"", "42", "[1,\"x\"]", "\"\u674e\u56db\""), keys(byKeys));

        Query count = view.createQuery();
        count.setStartKey("A");
        count.setEndKey("Z");
        assertEquals(13, ((Number) count.run().next().getValue()).intValue());
    }

    @Test
    public void liveQuerySeesNewRows() throws Exception {
        View view = db.getView("live");
        view.setMap((doc, emitter) -> emitter.emit(doc.get("k"), null), "1");
        LiveQuery live = view.createQuery().toLiveQuery();
        BlockingQueue<Integer> counts = new LinkedBlockingQueue<>();
        live.addChangeListener(event -> counts.add(event.getRows().getCount()));
        live.start();
        try {
            live.waitForRows();
            assertEquals(Integer.valueOf(0), counts.poll(10, TimeUnit.SECONDS));
            db.getDocument("a").putProperties(map("k", "first"));
            Integer seen;
            do {
                seen = counts.poll(10, TimeUnit.SECONDS);
            } while (seen != null && seen < 1);
            assertEquals(Integer.valueOf(1), seen);
        } finally {
            live.stop();
        }
    }

    private static List<String> keys(Query query) throws Exception {
        List<String> keys = new ArrayList<>();
        for (QueryRow row : query.run())
            keys.add(json(row.getKey()));
        return keys;
    }

    private static String json(Object value) throws Exception {
        return Manager.getObjectMapper().writeValueAsString(value);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
