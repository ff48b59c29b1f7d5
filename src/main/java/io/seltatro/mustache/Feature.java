/*
 * Declares a feature's name, warehouse table and columns, events, source location, and its columns
 * grouped by role.
 */
package io.seltatro.mustache;

import java.util.Collection;

public interface Feature {

    String getName();

    String getWarehouseTableName();

    Collection<FeatureColumn> getWarehouseColumns();

    Collection<FeatureEvent> getFeatureEvents();

    FileLocation getFileLocation();

    public Collection<FeatureColumn> getPerColumns();

    /**
     * The wildcard type lets callers read elements as FeatureColumn but not add them.
     */
    public Collection<? extends FeatureColumn> getSessionKeys();

    public Collection<FeatureColumn> getSplitKeys();

    public FeatureColumn getPersistentKey();

    public Collection<FeatureColumn> getElapsedColumns();

}
