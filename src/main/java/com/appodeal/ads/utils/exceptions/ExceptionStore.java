/*
 * Keeps a bounded list of JSON exception reports in the "exceptions" SharedPreferences file,
 * stored as one string with entries joined by ":::". Writers read the full list through
 * getExceptions(true), change it and write the joined string back; addException and
 * removeExceptions are synchronized, so their read-modify-write cycles do not interleave with each
 * other. Once the list reaches maxEntries, evictEntry drops a non-fatal report first. Alongside
 * the list it keeps an "active" status string and a "retry" time in milliseconds that canRetry
 * compares with the clock. Methods that touch storage do nothing or return a default while
 * getPrefs returns null.
 */
package com.appodeal.ads.utils.exceptions;

import android.content.SharedPreferences;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.t;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExceptionStore {
    /**
     * addException runs eviction before appending once the stored list holds this many entries.
     */
    final int maxEntries = 10;
    // Сколько записей отдаётся при неполном чтении
    final int partLimit = 2;
    private SharedPreferences prefs;

    /**
     * Puts the delimiter only between values, so ["a","b"] with ":::" gives "a:::b", and an empty
     * collection gives an empty string.
     */
    static String join(Collection<String> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String value : s) {
            builder.append(value);
            if (++i < s.size()) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    /**
     * Удаляет первую нефатальную запись; если таких нет, а новая запись фатальная, удаляет самую старую.
     */
    private synchronized void evictEntry(List<String> retval, String entry) {
        try {
            boolean evicted = false;
            // The !evicted test ends the scan after the first removal, so at most one non-fatal
            // entry is dropped per call.
            for (Iterator<String> it = retval.iterator(); it.hasNext() && !evicted; ) {
                // Each stored entry must parse as JSON; a malformed one throws, and the catch
                // below ends eviction with nothing more removed.
                JSONObject value = new JSONObject(it.next());
                if (!value.optBoolean("fatal")) {
                    it.remove();
                    evicted = true;
                }
            }
            if (!evicted && new JSONObject(entry).optBoolean("fatal")) {
                retval.remove(0);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Looks up and caches the preferences on first use once Appodeal.f_3 is non-null; until then
     * it returns null.
     */
    SharedPreferences getPrefs() {
        return (prefs == null && Appodeal.f_3 != null) ?
                (prefs = Appodeal.f_3.getSharedPreferences("exceptions", 0)) : prefs;
    }

    /**
     * Splits on the regex exp and returns at most limit pieces, or all of them when limit is 0.
     * For "a:::b:::c", limit 0 gives [a, b, c] and limit 2 gives [a, b]. Text after the last
     * delimiter found is added only when limit is 0, and a string with no delimiter comes back
     * whole, so "a:::b" with limit 2 gives [a].
     */
    List<String> split(String s, int limit, String exp) {
        Matcher m = Pattern.compile(exp, Pattern.CASE_INSENSITIVE).matcher(s);
        ArrayList<String> result = new ArrayList<String>(limit);
        int pos = 0;
        while (m.find() && (result.size() < limit || limit == 0)) {
            result.add(s.subSequence(pos, m.start()).toString());
            pos = m.end();
        }
        if (limit == 0 && pos > 0) {
            result.add(s.subSequence(pos, s.length()).toString());
        }
        if (s.length() > 0 && result.size() == 0) {
            result.add(s);
        }
        return result;
    }


    public List<String> getExceptions(boolean full) {
        if (getPrefs() != null) {
            String data = getPrefs().getString("exceptions", "");
            if (data.length() == 0)
                return new ArrayList<String>();
            return split(data, full ? 0 : partLimit, ":::");
        } else {
            return new ArrayList<String>();
        }
    }

    public synchronized void addException(String exception) {
        if (getPrefs() != null) {
            if (exception != null && exception.length() > 0) {
                List<String> retval = getExceptions(true);
                if (retval.size() >= maxEntries) {
                    evictEntry(retval, exception);
                }
                retval.add(exception);
                // Rejoined with the same ":::" that split cuts on, so an entry that itself
                // contains ":::" would read back as several entries.
                getPrefs().edit().putString("exceptions", join(retval, ":::")).apply();
            }
        }
    }

    synchronized void removeExceptions(List<String> exception) {
        if (getPrefs() != null) {
            if (exception != null && exception.size() > 0) {
                List<String> retval = getExceptions(true);
                // removeAll drops every stored entry equal to any given one, duplicates included,
                // and the write happens only if something was removed.
                if (retval.removeAll(exception)) {
                    getPrefs().edit().putString("exceptions", join(retval, ":::")).apply();
                }
            }
        }
    }

    void saveRetryTime(String retryAfter) {
        if (getPrefs() != null) {
            Date retry = null;
            long toRetry = 0;
            try {
                // First tries an English HTTP-style date; if parsing fails, retry stays null and
                // the value is read below as a number of seconds.
                toRetry = (retry = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH).parse(retryAfter)).getTime();
            } catch (Exception e) {
                // ignored
            }
            if (retry == null) {
                // For example "120" gives the current time plus 120000 ms.
                toRetry = Long.parseLong(retryAfter) * 1000 + System.currentTimeMillis();
            }
            if (toRetry != 0) {
                getPrefs().edit().putLong("retry", toRetry).apply();
            }
        }
    }

    public boolean isEmpty() {
        if (getPrefs() != null) {
            return getPrefs().getString("exceptions", "").length() == 0;
        } else {
            return true;
        }
    }

    public void setActive(String status) {
        if (getPrefs() != null) {
            getPrefs().edit().putString("active", status).apply();
        }
    }

    public boolean isActive() {
        // getActive falls back to t.b, so with no stored status isActive is false; isSuspended is
        // true only when the stored value equals t.d.
        return !getActive().equals(t.b);
    }

    public boolean isSuspended() {
        return getActive().equals(t.d);
    }

    /**
     * Removes the list and the status but leaves the "retry" time in place.
     */
    public void clear() {
        if (getPrefs() != null) {
            getPrefs().edit().remove("exceptions").apply();
            getPrefs().edit().remove("active").apply();
        }
    }

    public boolean canRetry() {
        if (getPrefs() != null) {
            // A missing "retry" key defaults to the current time, so retrying is allowed until
            // saveRetryTime stores a later instant.
            return getPrefs().getLong("retry", System.currentTimeMillis()) <= System.currentTimeMillis();
        } else {
            return true;
        }
    }

    public String getActive() {
        try {
            if (getPrefs() != null) {
                return getPrefs().getString("active", t.b);
            } else {
                return t.b;
            }
        } catch (Exception e) {
            // A failed read, such as a non-string value stored under "active", wipes the list and
            // status; the method then returns t.b.
            clear();
        }
        return t.b;
    }
}
