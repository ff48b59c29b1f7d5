package io.seltatro.parser;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.api.metrics.Meter;

/**
 * Instruments on the global OpenTelemetry meter. Without an installed SDK they are the API's
 * no-op instruments.
 */
public final class CausalMetrics {
    /**
     * This class only has static factories, so it is never instantiated.
     */
    private CausalMetrics() {}

    /**
     * The callers record durations in milliseconds.
     */
    public static LongHistogram longHistogram(String name, String description) {
        // ofLongs makes the histogram take long values. The unit is fixed at "ms", so callers must
        // pass milliseconds.
        return meter().histogramBuilder(name).setDescription(description).setUnit("ms").ofLongs().build();
    }

    public static LongCounter longCounter(String name, String description) {
        return meter().counterBuilder(name).setDescription(description).build();
    }

    private static Meter meter() {
        // The meter is looked up on every call rather than cached, and every instrument comes from
        // the one meter named "io.seltatro".
        return GlobalOpenTelemetry.getMeter("io.seltatro");
    }
}
