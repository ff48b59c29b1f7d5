package io.seltatro.runtime;

/**
 * An event as a plugin sees it. Every {@link EventRecord} is one, so the session plugin's generic
 * onEvent hook takes any generated event.
 */
public interface ImpressionEvent {
}
