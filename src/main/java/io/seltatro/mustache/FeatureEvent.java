package io.seltatro.mustache;

/**
 * An event of a feature, stored as a column of the feature's warehouse table.
 */
public interface FeatureEvent extends Event, FeatureColumn {

    /**
     * This is the feature's warehouse table, in which this event is a column.
     */
    String getFeatureTableName();

}
