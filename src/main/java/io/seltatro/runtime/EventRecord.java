package io.seltatro.runtime;

import java.util.HashMap;

/**
 * One live event, addressed by the slot index of each field: eventTime is 0, then impressionId
 * (feature and session events), eventId, the inputs and the plugin outputs.
 *
 * <p>The generated event {@code ...Impl} classes extend it, with a no-arg constructor, implement
 * the event's interface on top of {@link #get} and {@link #put}, and provide
 * {@link #getGlobalIndex}.
 */
public abstract class EventRecord implements ImpressionEvent {

    public Object get(int index) {
        // This returns null both for an unset slot and for a slot set to null.
        return m_values.get(index);
    }

    public void put(int index, Object value) {
        m_values.put(index, value);
    }

    public long getEventTime() {
        // Slot 0 must hold a Long. If the slot is unset, unboxing throws NullPointerException; if
        // it holds another type, the cast throws ClassCastException.
        return (Long) get(0);
    }

    /** The event's number among all events of the FDL (ParserEvent.getGlobalIndex) */
    public abstract int getGlobalIndex();

    /**
     * The map is keyed by slot index, and the slots need not be contiguous.
     */
    private final HashMap<Integer, Object> m_values = new HashMap<>();
}
