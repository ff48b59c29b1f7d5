package io.seltatro.runtime;

/**
 * A feature impression or session as a plugin sees it. Every {@link Requested} is one, so the
 * session plugin's generic fill and onImpression hooks take any generated record.
 */
public interface Impression {
}
