package io.seltatro.mustache;

import java.util.Collection;
import java.util.Map;

/**
 * The root a user template (--template) is expanded against: the session, the features, the
 * global and offline events, the metric tables, and the fields of the --template-params file.
 */
public interface Context {

    Feature getSession();

    Collection<Feature> getFeatures();

    Collection<AbstractEvent> getEvents();

    Map<String, Object> getParams();

    Collection<MetricTable> getMetrics();

    /**
     * Offline events are plain Events, unlike getEvents, whose entries also carry derived columns.
     */
    Collection<? extends Event> getOfflineEvents();

}
