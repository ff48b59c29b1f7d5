package io.seltatro.runtime;

import java.time.Clock;
import java.util.ArrayList;

/**
 * The value history of a @mutable session field: each value with the time it was set and the time
 * it was replaced or the session ended.
 */
public class MutableHistory<T> {

    /** One value and the period it held; the end is the start until the value is replaced */
    private static class Entry<T> {
        Entry(long startTime, T value) {
            m_startTime = startTime;
            // The end equals the start until setEndTime moves it, so the current value has a
            // zero-length period.
            m_endTime = startTime;
            m_value = value;
        }

        private final long m_startTime;
        private long m_endTime;
        private final T m_value;
    }

    /** Record a new value from now on; the value before it ends now. Generated setters call this. */
    public void add(T value) {
        // The clock is read once, so the old value's end and the new value's start are the same
        // instant, for example both 1000.
        long now = getClock().millis();
        // On the first add there is no entry yet, and this does nothing.
        setEndTime(now);
        m_entries.add(new Entry<>(now, value));
    }

    /** End the current value at the given time, e.g. at the end of the session */
    public void setEndTime(long endTime) {
        // Before any add this does nothing. Otherwise only the last entry changes, so the earlier
        // periods stay fixed.
        if (!m_entries.isEmpty()) {
            m_entries.get(m_entries.size() - 1).m_endTime = endTime;
        }
    }

    /** The one time source of the runtime */
    public static Clock getClock() {
        return m_clock;
    }

    private final ArrayList<Entry<T>> m_entries = new ArrayList<>();
    private static final Clock m_clock = Clock.systemUTC();
}
