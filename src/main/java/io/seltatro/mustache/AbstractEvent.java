package io.seltatro.mustache;

import java.util.List;

/**
 * An event declared at global scope; it has no table of its own, and each feature that
 * instantiates it gives a derived column.
 */
public interface AbstractEvent extends Event {

    /**
     * The event has no table of its own, so it is reached through this view name.
     */
    String getEventViewName();

    List<FeatureColumn> getDerivedColumns();

}
