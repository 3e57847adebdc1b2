/*
 * Checks ExceptionStore against its stored form in the "exceptions" preferences of the SDK
 * context. It covers records joined by ":::", a cap of ten records with an eviction order, partial
 * reads, removal, a status value and a retry time. Each test starts from a freshly started SDK and
 * a new store. The last test shows that with no SDK context the store keeps nothing and reports
 * its defaults.
 */
package com.appodeal.ads.utils.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.t;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ExceptionStore keeps the ad SDK's exception records in the "exceptions" preferences of the
 * context the SDK was started with (Appodeal.f_3, set once a banner is shown). A plain Application
 * stands in for the app's own, whose start-up work has nothing to do with this store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExceptionStoreTest {

    private ExceptionStore store;

    /**
     * Builds a small JSON record: n keeps every record distinct, and fatal decides which record
     * the cap evicts.
     */
    private static String record(int n, boolean fatal) {
        return "{\"n\":" + n + ",\"fatal\":" + fatal + "}";
    }

    @Before
    public void startSdk() {
        // Cleared first so the assertions see the context set by this start, not one left over
        // from an earlier test.
        Appodeal.f_3 = null;
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Appodeal.show(activity, Appodeal.BANNER_BOTTOM);
        // Built only after the banner call, so the store finds the context already set.
        store = new ExceptionStore();
    }

    @Test
    public void theSdkContextHoldsTheRecords() {
        // The stored context is the application context rather than the activity, so the records
        // outlive the activity.
        assertEquals(Appodeal.f_3.getApplicationContext(), Appodeal.f_3);
        assertTrue(store.isEmpty());
        store.addException(record(1, false));
        store.addException(record(2, true));
        // Empty and null records are dropped; only the two real records appear below.
        store.addException("");
        store.addException(null);

        assertFalse(store.isEmpty());
        assertEquals(Arrays.asList(record(1, false), record(2, true)), store.getExceptions(true));
        // Stored form: the records in insertion order, joined by ":::", with no trailing
        // delimiter.
        assertEquals(record(1, false) + ":::" + record(2, true),
                Appodeal.f_3.getSharedPreferences("exceptions", Context.MODE_PRIVATE).getString("exceptions", null));
        // A new store on the same context reads the same records.
        assertEquals(2, new ExceptionStore().getExceptions(true).size());
    }

    @Test
    public void pastTenTheOldestNonFatalRecordGoes() {
        store.addException(record(0, true));
        for (int i = 1; i < 10; i++) {
            store.addException(record(i, false));
        }
        // The eleventh add evicts record 1, the oldest non-fatal one, while fatal record 0 stays
        // first, leaving 0 and 2 through 10.
        store.addException(record(10, false));

        List<String> kept = store.getExceptions(true);
        assertEquals(10, kept.size());
        assertEquals(record(0, true), kept.get(0));
        assertEquals(record(2, false), kept.get(1));
        assertEquals(record(10, false), kept.get(9));
    }

    @Test
    public void fatalRecordsAreKeptUntilAFatalOneComes() {
        for (int i = 0; i < 10; i++) {
            store.addException(record(i, true));
        }
        // With ten fatal records and no non-fatal one to evict, the oldest fatal record, 0, goes
        // instead.
        store.addException(record(10, true));

        List<String> kept = store.getExceptions(true);
        assertEquals(10, kept.size());
        assertEquals(record(1, true), kept.get(0));
        assertEquals(record(10, true), kept.get(9));
    }

    @Test
    public void aPartialReadGivesTheFirstRecordsBeforeDelimiters() {
        store.addException(record(1, false));
        // A partial read returns one record when one or two are stored and two when four are
        // stored, while the full read still sees all four.
        assertEquals(Arrays.asList(record(1, false)), store.getExceptions(false));
        store.addException(record(2, false));
        assertEquals(Arrays.asList(record(1, false)), store.getExceptions(false));
        store.addException(record(3, false));
        store.addException(record(4, false));
        assertEquals(Arrays.asList(record(1, false), record(2, false)), store.getExceptions(false));
        assertEquals(4, store.getExceptions(true).size());
    }

    @Test
    public void removedRecordsAreGoneAndTheRestStay() {
        store.addException(record(1, false));
        store.addException(record(2, false));
        store.addException(record(3, true));
        // Removal matches whole record strings and keeps the order of the records left.
        store.removeExceptions(new ArrayList<>(Arrays.asList(record(1, false), record(3, true))));
        assertEquals(Arrays.asList(record(2, false)), store.getExceptions(true));
    }

    @Test
    public void statusIsInactiveUntilSetAndClearResetsIt() {
        // A fresh store reports t.b and is neither active nor suspended.
        assertEquals(t.b, store.getActive());
        assertFalse(store.isActive());
        assertFalse(store.isSuspended());

        store.setActive("active");
        assertTrue(store.isActive());
        assertFalse(store.isSuspended());

        store.setActive(t.d);
        assertTrue(store.isSuspended());

        store.addException(record(1, false));
        // clear empties the records and also returns the status to t.b.
        store.clear();
        assertTrue(store.isEmpty());
        assertEquals(t.b, store.getActive());
    }

    @Test
    public void aStatusOfAnotherTypeWipesTheStore() {
        store.addException(record(1, false));
        // SharedPreferences cannot read an int under "active" as a string; the store is expected
        // to fall back to t.b and drop every record.
        Appodeal.f_3.getSharedPreferences("exceptions", Context.MODE_PRIVATE).edit().putInt("active", 1).commit();
        assertEquals(t.b, store.getActive());
        assertTrue(store.isEmpty());
    }

    @Test
    public void retryWaitsForSecondsOrAnHttpDate() {
        assertTrue(store.canRetry());

        long before = System.currentTimeMillis();
        // The value is in seconds from now, so 120 becomes a retry time 120000 ms ahead, checked
        // between bounds taken before and after the call.
        store.saveRetryTime("120");
        long retry = Appodeal.f_3.getSharedPreferences("exceptions", Context.MODE_PRIVATE).getLong("retry", 0);
        assertTrue(retry >= before + 120000 && retry <= System.currentTimeMillis() + 120000);
        assertFalse(store.canRetry());

        // An HTTP date is stored as epoch milliseconds; one already past allows a retry at once.
        store.saveRetryTime("Thu, 01 Jan 2015 00:00:00 GMT");
        assertEquals(1420070400000L, Appodeal.f_3.getSharedPreferences("exceptions", Context.MODE_PRIVATE).getLong("retry", 0));
        assertTrue(store.canRetry());

        // A future HTTP date blocks retries until it passes.
        store.saveRetryTime("Fri, 01 Jan 2100 00:00:00 GMT");
        assertFalse(store.canRetry());

        // clear() keeps the retry time.
        store.clear();
        assertFalse(store.canRetry());
    }

    @Test
    public void beforeTheSdkStartsNothingIsKept() {
        // With no SDK context the store has nowhere to write: adds vanish, retries are allowed and
        // the status reads t.b.
        Appodeal.f_3 = null;
        ExceptionStore unstarted = new ExceptionStore();
        unstarted.addException(record(1, false));
        assertTrue(unstarted.isEmpty());
        assertTrue(unstarted.getExceptions(true).isEmpty());
        assertTrue(unstarted.canRetry());
        assertEquals(t.b, unstarted.getActive());
    }
}
